/*
 * Piecewise-linear lookup table with a unit and a description attached. getConversion interpolates
 * a y value for an integer x from the stored points. setpoints keeps only points whose indexes run
 * 0, 1, 2… in list order. Equality and hashing use desc and unit only; ordering uses desc alone.
 */
package solralio.toyobd1;

import java.util.ArrayList;
import java.util.List;

public class Curve implements Comparable<Curve>{

	public  int					CurveMeterTag;
	public  CurvePoint 			curveRange;
	public	List<CurvePoint> 	points;
	private String				unit = "";
	private String				desc = "";
	
	/**
	 * lower is the last point in list order with x <= _x; higher is the first, since the backward
	 * loop keeps overwriting it. With points (0,0),(10,100) and _x=4, the slope is 10 and the
	 * result is 40. With _x=15, both ends become (10,100) and it returns 100. With _x=-5, both
	 * become (0,0) and it returns 0. An empty list throws on get(0).
	 */
	public double getConversion(int _x)
	{
		boolean found_lower = false;
		CurvePoint lower = new CurvePoint();
		for (int i = 0; i < points.size(); i++)
		{
			if (points.get(i).getx() <= _x) {
				lower = points.get(i);
				found_lower = true;
			}
		}
		if (!found_lower) {
			lower = points.get(0);
		}
		
		boolean found_higher = false;
		CurvePoint higher = new CurvePoint();
		for (int i = points.size() - 1; i > -1; i--)
		{
			if (points.get(i).getx() >= _x) {
				higher = points.get(i);
				found_higher = true;
			}
		}
		if (!found_higher) {
			higher = points.get(points.size()-1);
		}
		
		double x_len = higher.getx() - lower.getx();
		double y_len = higher.gety() - lower.gety();

		double slope = 0.0;
		
		// When both ends share an x (an exact hit or a clamped value), slope stays 0 and the
		// result is lower's y, so there is no division by zero.
		if (x_len != 0.0) {
			slope = (y_len / x_len);
		}

		return lower.gety() + ((_x - lower.getx()) * slope);
	}	
	
	public String getunit()
	{
		return unit;
	}
	
	public void setunit(String _unit)
	{
		if (null != _unit) unit = _unit.trim();
	}

	public String getdesc()
	{
		return desc;
	}
	
	public void setdesc(String _desc)
	{
		if (null != _desc) desc = _desc.trim();
	}
	
	public List<CurvePoint> getpoints()
	{
		return points;
	}
	
	/**
	 * Input indexes 0,1,1,3,2 keep 0, 1 and then 2: the second 1 and the 3 don't match the next
	 * expected index, so a point that arrives early is dropped, not reordered.
	 */
	public void setpoints(List<CurvePoint> _points)
	{
		List<CurvePoint> sorted_temp = new ArrayList<CurvePoint>();
		
		//keep only points whose index continues the sequence from 0
		int curr_index = 0;
		
		for(CurvePoint pt : _points)
		{
			if(pt.getindex() == curr_index)
			{
				if(!sorted_temp.contains(pt))
				{
					sorted_temp.add(curr_index, pt);
					curr_index++;
				}
			}
				
		}
		
		points = sorted_temp;
		
	}
	
	public Curve copy()
	{
		Curve copy = new Curve();
		copy.unit 	= unit;
		copy.desc 	= desc;
		// The copy refers to the same points list object as this curve, and CurveMeterTag and
		// curveRange are left unset on the copy.
		copy.points = this.points;
		
		return copy;
	}

	public String toString()
	{
		return "unit: " +unit+ "\n"
			 + "desc: " +desc+ "\n"
			 + "point: " +points.toString()+ "\n";
	}
	
	/**
	 * Built from desc and unit only, as equals is, so equal curves hash alike.
	 */
	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		result = prime * result + ((unit == null) ? 0 : unit.hashCode());
		result = prime * result + ((desc == null) ? 0 : desc.hashCode());
		
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		Curve other = (Curve) obj;
		if (desc == null) {
			if (other.desc != null) return false;
		} else if (!desc.equals(other.desc)) return false;
		
		if (unit == null) {
			if (other.unit != null)	return false;
		} else if (!unit.equals(other.unit)) return false;
		
		return true;
	}

	@Override
	public int compareTo(Curve another)
	{
		// Compares the argument's desc against this one, so a sort puts descriptions in descending
		// order; a null argument ranks below this curve.
		return another == null ? 1 : another.desc.compareTo(desc);
	}
	
	
	
}
