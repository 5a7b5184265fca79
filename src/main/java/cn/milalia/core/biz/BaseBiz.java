package cn.milalia.core.biz;

/** Base of the SDK's APIs. */
public abstract class BaseBiz {
	/** The platform that recorded the clip, sent as recplat. */
	protected static String recPlatform = "android";
}
