/*
 * Moves focus to the next view below targetView once the watched text is filled, either by
 * reaching maxLength or by an isComplete override returning true. beforeTextChanged decides
 * whether the pending edit is one character appended at the end, and afterTextChanged advances
 * only for such edits. filled is never reset, so this happens at most once per watcher.
 */
package mp.billing;

import android.text.Editable;
import android.text.Selection;
import android.text.TextWatcher;
import android.view.View;

/**
 * 模版方法模式作为TextWatcher实现，操作控件自动获得焦点
 */
public class AutoAdvanceTextWatcher implements TextWatcher {
    private int maxLength;
    private boolean filled = false;
    private boolean shouldAdvance = false;
    private View targetView;

    public AutoAdvanceTextWatcher(View targetView, int maxLength) {
        this.maxLength = maxLength;
        this.targetView = targetView;
    }

    public boolean isComplete(String source) {
        return false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!filled && (s.length() == maxLength || isComplete(s.toString()))) { // filled为false，长度满足最大或输入信息匹配，则表示已经填充完毕
            filled = true;
            if (shouldAdvance) { // 修改后重设状态，如果允许自动获取焦点，则获取焦点
                View nextView = targetView.focusSearch(View.FOCUS_DOWN);
                if (nextView != null) {
                    nextView.requestFocus();
                }
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        if (!filled) {
            int selStart, selEnd;
            selStart = Selection.getSelectionStart(s);
            selEnd = Selection.getSelectionEnd(s);

            // With maxLength 4, typing a fourth character after "123" gives after 1 and start 3,
            // so focus moves; pasting "1234" gives after 4, so the field is only marked filled.
            shouldAdvance = after == 1 && start == s.length() && selStart == selEnd; // 状态信息，如果是前进模式并且start等于s的长度
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
