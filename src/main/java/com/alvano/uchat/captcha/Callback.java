package com.alvano.uchat.captcha;

/**
 * What a request to the app's server reports back: the reply, a refusal with its code, or the
 * exception that stopped it.
 */
public interface Callback {

	void onSuccess(Object object);

	void onFail(int code, Object object);

	void onException(Throwable throwable);
}
