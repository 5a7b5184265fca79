package cn.milalia.uploader.biz;

/** A named background task: execute() runs on its own thread, and what it throws goes to onError(). */
public abstract class BizTask extends Thread {

	public BizTask(String name) {
		super(name);
	}

	@Override
	public void run() {
		try {
			execute();
		} catch (Throwable t) {
			onError(t);
		}
	}

	protected abstract void execute() throws Throwable;

	protected abstract void onError(Throwable t);
}
