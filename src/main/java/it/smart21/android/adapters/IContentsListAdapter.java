package it.smart21.android.adapters;

import android.widget.ListAdapter;

import it.smart21.android.model.Content;

import java.util.List;

/**
 * Extends ListAdapter so a ListView can take it directly, while callers can still add, remove and
 * read the Content items.
 */
public interface IContentsListAdapter extends ListAdapter {
	
	/**
	 * la funzione aggiunge gli elementi alla lista e
	 *            notifica l'update
	 * @param content
	 *            lista di contenuti
	 */
	void addContent(List<Content> content);

	/**
	 * la funzione rimuove un Content in una specifica posizione
	 * 
	 * @param position
	 *            la posizione
	 */
	void removeItem(int position);

	/**
	 * @return tutti gli items nell'adattatore
	 */
	List<Content> getAllItems();

}
