/*
 * Holds five properties as plain fields with getters and setters and defines no other members.
 */
package com.cognos.developer.schemas.bibus._3;

/* Stands in for the Cognos BI SDK type of this name: only the members the project calls (stubs/cognos). */
public abstract class BaseClass {
	private StringProp searchPath;
	private StringProp defaultName;
	private StoreIDProp storeID;
	private DateTimeProp modificationTime;
	private BaseClassArrayProp parent;

	public StringProp getSearchPath() {
		return searchPath;
	}

	public void setSearchPath(StringProp searchPath) {
		this.searchPath = searchPath;
	}

	public StringProp getDefaultName() {
		return defaultName;
	}

	public void setDefaultName(StringProp defaultName) {
		this.defaultName = defaultName;
	}

	public StoreIDProp getStoreID() {
		return storeID;
	}

	public void setStoreID(StoreIDProp storeID) {
		this.storeID = storeID;
	}

	public DateTimeProp getModificationTime() {
		return modificationTime;
	}

	public void setModificationTime(DateTimeProp modificationTime) {
		this.modificationTime = modificationTime;
	}

	public BaseClassArrayProp getParent() {
		return parent;
	}

	public void setParent(BaseClassArrayProp parent) {
		this.parent = parent;
	}
}
