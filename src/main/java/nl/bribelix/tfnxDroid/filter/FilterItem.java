/*
 * An immutable record of one container checkbox: its view id, type string and checked state.
 * toString produces "id|type|checked", the format ContainerFilter splits on '|' when it reloads
 * stored items.
 */
package nl.bribelix.tfnxDroid.filter;

class FilterItem {
	
	private final int id;
	private final String type;
	private final boolean checked;
	
	FilterItem(int id, String type, boolean checked) {
		this.id = id;
		this.type = type;
		this.checked = checked;
	}
	
	public int getId() {
		return id;
	}
	
	public boolean isChecked() {
		return checked;
	}
	
	public String getType() {
		return type;
	}
	
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(id).append('|').append(type).append('|').append(checked);
		return builder.toString(); 
	}
}
