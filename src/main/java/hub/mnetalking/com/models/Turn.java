/*
 * Pairs a text description of a turn with its osmdroid GeoPoint; the constructor sets both through
 * the public setters.
 */
package hub.mnetalking.com.models;

import org.osmdroid.util.GeoPoint;

public class Turn {

	private String desc;
	private GeoPoint point;

	public Turn(String desc, GeoPoint point){
		setDesc(desc);
		setPoint(point);
	}

	public String getDesc() {
		return desc;
	}
	public void setDesc(String desc) {
		this.desc = desc;
	}
	public GeoPoint getPoint() {
		return point;
	}
	public void setPoint(GeoPoint point) {
		this.point = point;
	}
}
