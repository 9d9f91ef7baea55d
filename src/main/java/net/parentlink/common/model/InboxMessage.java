/*
 * A stored inbox message, one ORM row per message. Most fields are read-only here; read, content,
 * plainText and audioLength can be changed on the object. It crosses Parcel boundaries as one
 * serialized object.
 */
package net.parentlink.common.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

@DatabaseTable(tableName = "InboxMessage")
public class InboxMessage implements Parcelable, Serializable {
	/**
	 * id = true makes this the key the DAO finds and updates rows by.
	 */
	@DatabaseField(id = true) private int id;
	@DatabaseField private String subject;
	@DatabaseField private String sender;
	/**
	 * Stored through the ORM's DateTime persister for Joda times.
	 */
	@DatabaseField(dataType = DataType.DATE_TIME) private DateTime date;
	@DatabaseField private boolean read;
	@DatabaseField private boolean anonymous;
	@DatabaseField private String regarding;
	@DatabaseField private String content;
	@DatabaseField private String plainText;
	@DatabaseField private double audioLength;
	/**
	 * JSON array text, parsed afresh on each getAttachments call.
	 */
	@DatabaseField private String attachments;

	public int getId() { return id; }
	public String getSubject() { return subject; }
	public String getSender() { return sender; }
	public DateTime getDate() { return date; }
	public boolean getRead() { return read; }
	public void setRead(boolean read) { this.read = read; }
	public boolean getAnonymous() { return anonymous; }
	public String getRegarding() { return regarding; }
	public String getContent() { return content; }
	public void setContent(String content) { this.content = content; }
	public String getPlainText() { return plainText; }
	public void setPlainText(String plainText) { this.plainText = plainText; }
	public double getAudioLength() { return audioLength; }
	public void setAudioLength(double audioLength) { this.audioLength = audioLength; }

	/**
	 * Null both when nothing is stored and when the text is not valid JSON.
	 */
	public JSONArray getAttachments() {
		try {
			return attachments == null ? null : new JSONArray(attachments);
		} catch (JSONException e) {
			return null;
		}
	}

	// Parcelled whole through its Serializable form.
	@Override public int describeContents() {
		return 0;
	}

	@Override public void writeToParcel(Parcel dest, int flags) {
		// Writes the whole object, so every field, date included, goes through Java serialization.
		dest.writeSerializable(this);
	}

	public static final Creator<InboxMessage> CREATOR = new Creator<InboxMessage>() {
		@Override public InboxMessage createFromParcel(Parcel source) {
			// Gives a new copy, not the instance that was written.
			return (InboxMessage) source.readSerializable();
		}

		@Override public InboxMessage[] newArray(int size) {
			return new InboxMessage[size];
		}
	};
}
