package at.ac.valvorix.diabcare.persistence;

/**
 * Zero-args public constructor passing the configuration string to the generic observation provider.
 */
public class ObservationProvider extends app.observation.db.ObservationProvider {

	/**
	 * Android needs a public no-argument constructor to create the provider.
	 */
	public ObservationProvider() {
		super("at.ac.valvorix.herzmobil2");
		
		System.out.println("Creating ObservationProvider: ");
	}

	
}
