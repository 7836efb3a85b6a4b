package solralio.toyobd1;

//struttura che descrive le modalità speciali
public class ExtrMode {
	
	public String name;

	/**
	 * Package-private, so modes are created only inside this package.
	 */
	ExtrMode(String _name)
	{
		name=_name;
	}

}
