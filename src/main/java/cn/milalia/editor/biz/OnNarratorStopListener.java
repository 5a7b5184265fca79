package cn.milalia.editor.biz;

/** Told when the narrator stops recording a narration over the clip. */
public interface OnNarratorStopListener {
	void onNarratorStop();
}
