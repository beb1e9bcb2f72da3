/*
 * Holds the stored fields of one bubble together with a BubbleState view object that is marked
 * @Ignore and so is not persisted with the other fields. Boolean options are packed as bits into
 * one int, and only the result bit has accessors here. The image name falls back to a name built
 * from pid and bid. setImage pushes the new hasImage answer into the attached state, and getBall
 * hands back that same state object.
 */
package com.obtenor.online.apps.inc.vobeapp.service.records;

import com.orm.dsl.Ignore;
import com.obtenor.online.apps.inc.vobeapp.service.cache.CloneableRecord;
import com.obtenor.online.apps.inc.vobeapp.util.ImageUtils;
import com.obtenor.online.apps.inc.vobeapp.view.poll.Ball;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BallRef;
import com.obtenor.online.apps.inc.vobeapp.view.poll.BubbleState;

import java.util.Collection;
import java.util.Date;

public class BubbleRecord extends CloneableRecord<BubbleRecord> implements BallRef {
	/**
	 * Bit value 1 inside flags, read and written only through isResult and setResult.
	 */
	public static final int FLAG_DECIDE_RESULT = 1;

	private String bid;
	private String pid;
	private Date lastupdate;
	private String title;
	private String creatoraid;
	private Date created;
	private String image;
	private Date imageUpdate;
	private Date deadline;
	private String deleteraid;
	private Date deletetime;
	private int lastx;
	private int lasty;
	private int lasttitleoffset;
	private int flags;
	/**
	 * Not persisted, so it is null after loading until setState attaches one; setImage and getBall
	 * both read it.
	 */
	@Ignore
	private BubbleState state;

	/**
	 * Linear scan that returns the first bubble whose bid equals the argument. It returns null for
	 * a null collection or when nothing matches, and a null bid argument never matches because
	 * String.equals(null) is false.
	 */
	public static BubbleRecord findByBid(Collection<BubbleRecord> bubbles, String bid) {
		if (bubbles != null) {
			for (BubbleRecord bubble : bubbles) {
				if (bubble.getBid().equals(bid)) {
					return bubble;
				}
			}
		}
		return null;
	}

	/**
	 * True only when every bit of the mask is set, e.g. flags 3 with mask 1 gives 3 & 1 = 1, so
	 * true.
	 */
	private boolean isFlag(int flag) {
		return (flags & flag) == flag;
	}

	/**
	 * Sets or clears only the given bits and leaves the others alone, e.g. flags 5 with
	 * setFlags(1, false) gives 5 & ~1 = 4.
	 */
	public void setFlags(int flag, boolean value) {
		flags = value ? flags | flag : flags & ~flag;
	}

	public String getPid() {
		return pid;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public String getBid() {
		return bid;
	}

	public void setBid(String bid) {
		this.bid = bid;
	}

	public Date getLastupdate() {
		return lastupdate;
	}

	public void setLastupdate(Date lastupdate) {
		this.lastupdate = lastupdate;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCreatoraid() {
		return creatoraid;
	}

	public void setCreatoraid(String creatoraid) {
		this.creatoraid = creatoraid;
	}

	public Date getCreated() {
		return created;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	/**
	 * Liefert den gesetzten Bildnamen oder, falls keiner gesetzt ist, den Standardnamen aus Pid und Bid.
	 */
	public String getImage() {
		// The fallback name is built without checking that such a file exists, so a non-null
		// result does not show that an image is present; use hasImage for that.
		return (image != null) ? image : ImageUtils.getBubbleFileName(pid, bid);
	}

	public void setImage(String image) {
		this.image = image;

		// Der State muss das aktualisieren, daher hier vermitteln.
		if (getState() != null) {
			getState().setHasImage(hasImage());
		}
	}

	public Date getDeadline() {
		return deadline;
	}

	public void setDeadline(Date deadline) {
		this.deadline = deadline;
	}

	public String getDeleteraid() {
		return deleteraid;
	}

	public void setDeleteraid(String deleteraid) {
		this.deleteraid = deleteraid;
	}

	public Date getDeletetime() {
		return deletetime;
	}

	public void setDeletetime(Date deletetime) {
		this.deletetime = deletetime;
	}

	public int getLastx() {
		return lastx;
	}

	public void setLastx(int lastx) {
		this.lastx = lastx;
	}

	public int getLasty() {
		return lasty;
	}

	public void setLasty(int lasty) {
		this.lasty = lasty;
	}

	public int getLasttitleoffset() {
		return lasttitleoffset;
	}

	public void setLasttitleoffset(int lasttitleoffset) {
		this.lasttitleoffset = lasttitleoffset;
	}

	public BubbleState getState() {
		return state;
	}

	public void setState(BubbleState state) {
		this.state = state;
	}

	/**
	 * Returns the same object as getState, so setState also changes the ball.
	 */
	@Override
	public Ball getBall() {
		return state;
	}

	public void setResult(boolean value) {
		setFlags(FLAG_DECIDE_RESULT, value);
	}

	public boolean isResult() {
		return isFlag(FLAG_DECIDE_RESULT);
	}

	/**
	 * Prüft, ob ein Bild verknüpft ist. Dies kann ein Bildname sein oder ein tatsächliches Bild.
	 */
	public boolean hasImage() {
		// An explicitly set name counts as an image even if no file exists; only when the name is
		// null does the existence check in ImageUtils decide.
		return (image != null || ImageUtils.ownBubbleImageExists(this));
	}


	public Date getImageUpdate() {
		return imageUpdate;
	}

	public void setImageUpdate(Date imageUpdate) {
		this.imageUpdate = imageUpdate;
	}


}
