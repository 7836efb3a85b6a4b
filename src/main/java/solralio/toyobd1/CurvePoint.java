/*
 * One (x, y) sample of a Curve, plus the index that Curve.setpoints uses to keep points in
 * sequence. equals compares x, y and index exactly. compareTo returns 1 for every argument.
 */
package solralio.toyobd1;

public class CurvePoint implements Comparable<CurvePoint>
{
	
	public double x;
	public double y;
	
	private int	index;
	
	public CurvePoint()
	{
		index = 0;
		x = 0;
		y = 0;
	}
	
	public double getx()
	{
		return x;
	}
	
	public void setx(double _x)
	{
		x = _x;
	}
	
	public double gety()
	{
		return y;
	}
	
	public void sety(double _y)
	{
		y = _y;
	}

	public int getindex()
	{
		return index;
	}
	
	public void setindex(int _index)
	{
		index = _index;
	}
	
	/**
	 * Fields are all primitives, so the copy is fully independent of this point.
	 */
	public CurvePoint copy()
	{
		CurvePoint copy = new CurvePoint();
		copy.x 		= x;
		copy.y 		= y;
		copy.index 	= index;
		
		return copy;
	}

	public String toString()
	{
		String PointRaw = "x: " +x+ "\n"
						+ "y: " +y+ "\n"
						+ "index: " +index+ "\n";
		return PointRaw;
	}
	
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result 		= 1;
		// 0.0 and -0.0 are equal under ==, which equals relies on, but their Double hash codes
		// differ; mapping zero to 0 makes them hash alike.
		result = prime * result + (x == 0 ? 0 : ((Double) x).hashCode());
		result = prime * result + (y == 0 ? 0 : ((Double) y).hashCode());
		result = prime * result + (x == 0 ? 0 : ((Integer) index).hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		CurvePoint other = (CurvePoint) obj;
		if (x != other.x) return false;
		
		if (y != other.y) return false;
		
		if (index != other.index) return false;
		
		return true;
	}

	@Override
	public int compareTo(CurvePoint another)
	{		
		//hardcoded	
		return 1;
	}
	
}
