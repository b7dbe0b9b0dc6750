/*
 * Abstract base for billing dialogs: subclasses supply the parameter map, extras, theme and the
 * Dialog itself, while this class keeps the click and cancel listeners and a delegate
 * BillingListener. sendMessage, addAction and getCardEncryptor forward to the delegate, so
 * setDelegate must be called first; with no delegate, messages and actions are dropped and
 * getCardEncryptor returns null.
 */
package mp.billing;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.Map;

import com.payment.crypto.CardEncryptor;

import mp.payment.PaymentHandler;

/**
 * 计价窗口基类
 */
public abstract class BaseBillingDialog implements BillingListener {
    protected DialogInterface.OnClickListener clickListener; // 单击监听
    protected DialogInterface.OnCancelListener cancelListener; // 取消监听
    protected BillingListener delegate; // 计价监听

    public abstract Map getParameters(); // 返回dialog中的参数

    public abstract Bundle getExtras();

    public abstract void setDialogTheme(int theme); // 设置窗口主题

    public void onError(String error) {
    }

    public void onDismiss() {
    }

    // 添加单击监听器
    public final void setOnClickListener(DialogInterface.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    // 添加取消监听器
    public final void setOnCancelListener(DialogInterface.OnCancelListener cancelListener) {
        this.cancelListener = cancelListener;
    }

    public final void setDelegate(BillingListener delegate) {
        this.delegate = delegate;
    }

    @Override
    public final void sendMessage(String message) {
        if (delegate != null) {
            delegate.sendMessage(message);
        }
    }

    public abstract void prepareDialog(Context context, Dialog dialog, UiFactory u);

    // 返回dialog中参数
    public final String getParameter(String name) {
        // getParameters is called on every lookup; a null map or a missing name gives null, and a
        // value that is not a String fails the cast.
        Map p = getParameters();
        if (p != null) {
            return ((String) p.get(name));
        }
        return null;
    }

    // 设置dialog中参数
    public void putParameter(String k, String v) {
        Map p = getParameters();
        // A null key or a null map makes this a no-op, while a null value is still stored under
        // its key.
        if (k != null && p != null) {
            p.put(k, v);
        }
    }

    @Override
    public final void addAction(PaymentHandler action) {
        if (delegate != null) {
            delegate.addAction(action);
        }
    }

    @Override
    public final CardEncryptor getCardEncryptor() {
        if (delegate != null) {
            return delegate.getCardEncryptor();
        }
        return null;
    }

    public abstract Dialog createDialog(Context context, UiFactory u);
}
