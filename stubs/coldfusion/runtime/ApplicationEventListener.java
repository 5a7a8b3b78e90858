/* Stand-in for the host's application event listener interface. */
package coldfusion.runtime;

public interface ApplicationEventListener {
	void beforeApplicationStart(ApplicationScope appScope);

	void onApplicationStart(ApplicationScope appScope);

	void onApplicationChange(ApplicationScope appScope);

	void beforeApplicationStop(ApplicationScope appScope);

	void onApplicationStop(ApplicationScope appScope);
}
