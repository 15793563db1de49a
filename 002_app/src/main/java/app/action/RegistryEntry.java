/*
 * Holds one named registry record in one of four shapes chosen by the constructor: a text buffer,
 * a plain value, an allocator page with a displayable flag, or a UI action handler stored as the
 * value. Only the allocator constructor sets allocatable to true.
 */
package app.action;

import app.data.PageXml;

public final class RegistryEntry {
	public String name;
	boolean displayable;
	boolean allocatable;

	Object value;
	PageXml allocator;

	StringBuffer text;

	/**
	 * Fields not assigned here keep Java defaults, so both flags are false and text and allocator
	 * are null.
	 */
	public RegistryEntry(){
		name = null;
		value = null;
	}

        // creates a text entry
	public RegistryEntry(String name){
		this.name = name;
		this.displayable = false;
                this.allocatable = false;
		this.value = null;
                this.text = new StringBuffer();
		allocator = null;
	}

        // constructor for a registration value
	public RegistryEntry(int type, String name, Object value){
		this.name = name;
		this.displayable = false;
                this.allocatable = false;
		this.value = value;
                this.text = null;
		this.allocator = null;
	}

        // constructor for a registration of an allocatable
	public RegistryEntry(int type, String name, PageXml allocator, boolean displayable){
		this.name = name;
		this.displayable = displayable;
                this.allocatable = true;
		this.value = null;
		// text is not assigned here, so it keeps its default null.
		this.allocator = allocator;
	}

	public RegistryEntry(int type, String name, app.ui.ActionHandler obj, boolean displayable){
		this.name = name;
		this.displayable = displayable;
                this.allocatable = false;
		this.value = obj;
                this.text = null;
		this.allocator = null;
	}
}
