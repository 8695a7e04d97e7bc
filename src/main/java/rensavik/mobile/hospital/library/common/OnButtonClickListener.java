/*
 * Callback passing a button's checked state and its id.
 */
package rensavik.mobile.hospital.library.common;

public interface OnButtonClickListener {
	void onClick(boolean bChecked, int btnId);
}
