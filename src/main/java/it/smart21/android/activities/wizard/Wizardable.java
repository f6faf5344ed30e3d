package it.smart21.android.activities.wizard;

/**
 * Each wizard step exposes its neighbouring steps as classes, so navigation can be rewired through
 * the setters without editing the step itself.
 */
public interface Wizardable {
	/**
	 * Ottiene l'activity che rappresenta lo step precedente
	 * @return previousStepActivity
	 */
	public Class<? extends Wizardable> getPreviousStepActivity();
	/**
	 * Definisce l'activity che rappresenta lo step precedente
	 * @param previousStepActivity
	 */
	public void setPreviousStepActivity(Class<? extends Wizardable> previousStepActivity);
	/**
	 * Ottiene l'activity che rappresenta lo step successivo
	 * @return nextStepActivity
	 */
	public Class<? extends Wizardable> getNextStepActivity();
	/**
	 * Definisce l'activity che rappresenta lo step successivo
	 * @param nextStepActivity
	 */
	public void setNextStepActivity(Class<? extends Wizardable> nextStepActivity);
}
