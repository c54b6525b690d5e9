/*
 * Stand-in for JSR-184 (Mobile 3D Graphics, javax.microedition.m3g), which no registry serves.
 * Object3D: the user ID and find() over the objects this one refers to.
 */
package javax.microedition.m3g;

public abstract class Object3D {
	private int userID;

	public int getUserID() {
		return userID;
	}

	public void setUserID(int userID) {
		this.userID = userID;
	}

	public Object3D find(int userID) {
		if (this.userID == userID) {
			return this;
		}
		Object3D[] refs = getReferences();
		for (int i = 0; i < refs.length; i++) {
			Object3D found = refs[i].find(userID);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	Object3D[] getReferences() {
		return new Object3D[0];
	}
}
