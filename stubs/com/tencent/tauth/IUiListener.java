// Stand-in for the QQ SDK's IUiListener: result callbacks of sign-in and share requests.
package com.tencent.tauth;

public interface IUiListener {
    void onComplete(Object response);

    void onError(UiError e);

    void onCancel();
}
