package it.smart21.android.uploads.manager;

import java.io.Serializable;

/**
 * An upload waiting in UploadsPendantManager: its id, the object to upload (a Content) and its
 * state (0 waiting, 1 uploading, 3 failed). Two uploads are equal when their ids are.
 */
public class UploadPendant implements Serializable {

	private static final long serialVersionUID = 1L;

	private String id;
	private Object object;
	private int state;

	public UploadPendant(String id, Object object, int state) {
		this.id = id;
		this.object = object;
		this.state = state;
	}

	public String getId() {
		return id;
	}

	public Object getObject() {
		return object;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof UploadPendant)) {
			return false;
		}
		UploadPendant other = (UploadPendant) o;
		return id != null ? id.equals(other.id) : other.id == null;
	}

	@Override
	public int hashCode() {
		return id != null ? id.hashCode() : 0;
	}

}
