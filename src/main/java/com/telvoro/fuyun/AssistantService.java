package com.telvoro.fuyun;

import android.accessibilityservice.AccessibilityService;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;

import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.AppState;

/**
 * 助手服务: types the comment of a 全民K歌 / 快手 comment round (Window_qmkge, Window_gifmsg) and
 * opens WeChat red packets while Window_wx_hbbk has the tool on.
 */
public class AssistantService extends AccessibilityService {
    /** The comment round being worked on (lid + work id) and how far it got. */
    private String round;
    private int commentStep;
    /** Red packet: 0 idle, 1 chat opened, 2 packet tapped, 3 clicked 開 and waits to go back. */
    private int packetStep;

    @Override
    protected void onServiceConnected() {
        super.onServiceConnected();
        AppConfig.assistantService = this;
        AppState.serviceConnected = 1;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        AppConfig.assistantService = null;
        AppState.serviceConnected = 0;
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        AppConfig.assistantService = null;
        AppState.serviceConnected = 0;
        super.onDestroy();
    }

    @Override
    public void onInterrupt() {
    }

    @Override
    public void onAccessibilityEvent(AccessibilityEvent event) {
        String pkg = event.getPackageName() == null ? "" : event.getPackageName().toString();
        if (pkg.equals("com.tencent.mm")) {
            if (AppState.redPacketOn) {
                openRedPacket(event);
            }
        } else if ((pkg.equals("com.tencent.karaoke") && AppState.serviceTask == 6)
                || (pkg.equals("com.smile.gifmaker") && AppState.serviceTask == 7)) {
            if (AppState.roundRunning && AppState.commentText != null) {
                comment();
            }
        }
    }

    /** Opens the comment box, types AppState.commentText, sends it and goes back, once per round. */
    private void comment() {
        String current = AppState.targetLid + "/" + AppState.targetWorkId;
        if (!current.equals(round)) {
            round = current;
            commentStep = 0;
        }
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (root == null) {
            return;
        }
        if (commentStep == 0) {
            if (findEditText(root) == null) {
                AccessibilityNodeInfo entry = findText(root, "说点什么", false);
                if (entry == null) {
                    entry = findText(root, "评论", false);
                }
                if (entry != null) {
                    click(entry);
                    commentStep = 1;
                }
                return;
            }
            commentStep = 1;
        }
        if (commentStep == 1) {
            AccessibilityNodeInfo edit = findEditText(root);
            if (edit == null) {
                return;
            }
            Bundle args = new Bundle();
            args.putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, AppState.commentText);
            edit.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, args);
            commentStep = 2;
        }
        if (commentStep == 2) {
            AccessibilityNodeInfo send = findText(root, "发送", true);
            if (send == null) {
                return;
            }
            click(send);
            commentStep = 3;
            // Back to the comment screen, whose onResume asks for the next work.
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    /** A "[微信红包]" notification or window text → open it, tap the packet, click 開, go back. */
    private void openRedPacket(AccessibilityEvent event) {
        AccessibilityNodeInfo root = getRootInActiveWindow();
        if (event.getText().toString().contains("[微信红包]")) {
            Parcelable data = event.getParcelableData();
            if (data instanceof Notification && ((Notification) data).contentIntent != null) {
                try {
                    ((Notification) data).contentIntent.send();
                    packetStep = 1;
                } catch (PendingIntent.CanceledException e) {
                }
            } else if (root != null && findText(root, "[微信红包]", false) != null) {
                click(findText(root, "[微信红包]", false));
                packetStep = 1;
            }
            return;
        }
        if (root == null) {
            return;
        }
        AccessibilityNodeInfo open = findText(root, "開", true);
        if (open == null) {
            open = findText(root, "开", true);
        }
        if ((packetStep == 1 || packetStep == 2) && open != null) {
            click(open);
            packetStep = 3;
        } else if (packetStep == 1 && findText(root, "领取红包", false) != null) {
            // The chat is open: tap the packet once so its 開 dialog shows.
            click(findText(root, "领取红包", false));
            packetStep = 2;
        } else if (packetStep == 3 && event.getEventType() == AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED) {
            // The packet's detail page opened.
            packetStep = 0;
            performGlobalAction(GLOBAL_ACTION_BACK);
        }
    }

    /** First node (depth first) whose text or description equals / contains the given text. */
    private AccessibilityNodeInfo findText(AccessibilityNodeInfo node, String text, boolean exact) {
        if (node == null) {
            return null;
        }
        CharSequence[] labels = {node.getText(), node.getContentDescription()};
        for (CharSequence label : labels) {
            if (label != null && (exact ? label.toString().equals(text) : label.toString().contains(text))) {
                return node;
            }
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findText(node.getChild(i), text, exact);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private AccessibilityNodeInfo findEditText(AccessibilityNodeInfo node) {
        if (node == null) {
            return null;
        }
        if (node.getClassName() != null && node.getClassName().toString().equals("android.widget.EditText")) {
            return node;
        }
        for (int i = 0; i < node.getChildCount(); i++) {
            AccessibilityNodeInfo found = findEditText(node.getChild(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Clicks the node, or its nearest clickable parent. */
    private void click(AccessibilityNodeInfo node) {
        while (node != null && !node.isClickable()) {
            node = node.getParent();
        }
        if (node != null) {
            node.performAction(AccessibilityNodeInfo.ACTION_CLICK);
        }
    }
}
