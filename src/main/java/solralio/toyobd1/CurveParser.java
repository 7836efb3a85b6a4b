/*
 * Contract for any source that turns its input into a list of Curve objects.
 */
package solralio.toyobd1;

import java.util.List;

public interface CurveParser 
{
	public List<Curve> parse();
}
