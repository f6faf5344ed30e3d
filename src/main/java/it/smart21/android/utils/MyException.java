/*
 * Checked exception carrying only a message; serialVersionUID fixed at 1.
 */
package it.smart21.android.utils;

public class MyException extends Exception {

  private static final long serialVersionUID = 1L;

  public MyException(String theErr) {
    super(theErr);
  }
}
