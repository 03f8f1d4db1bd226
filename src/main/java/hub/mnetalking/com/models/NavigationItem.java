/*
 * Describes one navigation entry by its type, its text and a drawable int.
 */
package hub.mnetalking.com.models;

public class NavigationItem {

	/**
	 * Values for type: 1 marks a normal entry and 2 a header.
	 */
	public static int TYPE_NORMAL = 1;
	public static int TYPE_HEADER = 2;
	public int type;
	public String text;
	public int drawable;

	public NavigationItem() {
	}
	
	public NavigationItem(int type, String text, int drawable) {
		this.type = type;
		this.text = text;
		this.drawable = drawable;
	}
}
