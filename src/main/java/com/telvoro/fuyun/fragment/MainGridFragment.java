/*
 * Builds a three-item menu grid and routes taps to feature screens. onActivityCreated fills a
 * MenuAdapter from two parallel arrays, icons and Base64-encoded labels, sets up the
 * FileDownloader library and installs a click handler. Users who are not logged in go to the login
 * screen. For items 0 and 1, a global flag in AppConfig picks either Window_news_ready or a path
 * that first checks that a required app is installed and which version it has, showing a
 * MessageDialog that can open a web page or still launch the feature. Item 2 opens its screen
 * directly.
 */
package com.telvoro.fuyun.fragment;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;

import com.telvoro.fuyun.R;
import com.telvoro.fuyun.Window_gifmsg;
import com.telvoro.fuyun.Window_login;
import com.telvoro.fuyun.Window_news_ready;
import com.telvoro.fuyun.Window_qmkge;
import com.telvoro.fuyun.Window_wx_hbbk;
import com.telvoro.fuyun.adapter.MenuAdapter;
import com.telvoro.fuyun.util.AppConfig;
import com.telvoro.fuyun.util.Base64Codec;
import com.telvoro.fuyun.util.CommonUtils;
import com.telvoro.fuyun.view.MessageDialog;

public class MainGridFragment extends Fragment {
    /**
     * Holds the last dialog shown; each check replaces it with a new MessageDialog.
     */
    private MessageDialog dialog;
    private GridView gridView;
    private MenuAdapter adapter;
    /**
     * Indexed in step with labels. The fill loop runs over iconIds.length, so labels needs at
     * least as many entries.
     */
    private int[] iconIds = {
            R.drawable.fs,
            R.drawable.gk,
            R.drawable.i3,
    };
    private boolean downloadStarted = false;

    /**
     * Base64 text that is decoded at fill time into each item's caption.
     */
    private String[] labels = {
            "5b+r5omL5LqS6K+E",
            "S+atjOS6kuivhA==",
            "57qi5YyF5o2V5b+r",
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.bm, container, false);
    }

    @Override
    public void onActivityCreated(Bundle state) {
        super.onActivityCreated(state);
        gridView = (GridView) getView().findViewById(R.id.cr);
        adapter = new MenuAdapter(getActivity(), gridView);
        gridView.setAdapter(adapter);

        // Initialises the FileDownloader library with the host activity each time the view is set
        // up.
        com.liulishuo.filedownloader.FileDownloader.setup(getActivity());
        for (int i = 0; i < iconIds.length; i++) {
            // new String(byte[]) decodes with the platform default charset. Each item gets the
            // icon and caption at the same index, and 0 as its third argument.
            adapter.addItem(iconIds[i], new String(Base64Codec.decode(labels[i])), 0);
        }

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // One Intent serves every branch. The dialog callbacks capture it, so it must stay
                // effectively final and never be reassigned.
                Intent i = new Intent();

                // A user who is not logged in is sent to the login screen for every position,
                // including 2, and nothing else happens.
                if (!AppConfig.isLoggedIn) {
                    i.setClass(getActivity(), Window_login.class);
                    getActivity().startActivity(i);
                } else {
                    switch (position) {
                        case 0:
                            // A null flag is written back to the shared AppConfig as "0" before
                            // the equals call, so the check cannot throw and later taps see "0"
                            // too.
                            if (AppConfig.typeId == null) {
                                AppConfig.typeId = "0";
                            }

                            // Flag "1" skips the app checks and opens Window_news_ready with
                            // sendType "3" and the drawable id gz as faqImageID.
                            if (AppConfig.typeId.equals("1")) {
                                i.setClass(getActivity(), Window_news_ready.class);
                                i.putExtra("sendType", "3");
                                i.putExtra("faqImageID", R.drawable.gz);
                                getActivity().startActivity(i);
                            } else {
                                // The checks run in order: not installed, version unreadable,
                                // version not exactly 5.5.5.5845. The first that matches shows a
                                // dialog and returns, and the screen opens at once only when none
                                // match.
                                if (!CommonUtils.isPackageInstalled(getActivity(), "com.smile.gifmaker")) {
                                    dialog = new MessageDialog(getActivity());
                                    dialog.setMessage("该功能需要安装快手，现在开始安装吗？");
                                    dialog.setNegativeText("不了");
                                    dialog.setPositiveText("安装");
                                    dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onPositiveClick(Button btnPositive, AlertDialog alertDialog) {
                                            alertDialog.dismiss();

                                            // ACTION_VIEW on a web URI hands the page to whatever
                                            // app handles it; this branch never opens the feature.
                                            Uri uri = Uri.parse("https://mobile.baidu.com/item?docid=23538531&source=mobres&from=1010680m");
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            MainGridFragment.this.startActivity(intent);
                                        }

                                        @Override
                                        public void onNegativeClick(Button btnNegative, AlertDialog alertDialog) {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    return;
                                } else if (CommonUtils.getPackageVersion(getActivity(), "com.smile.gifmaker").equals("-1")) {
                                    dialog = new MessageDialog(getActivity());
                                    dialog.setMessage("获取快手应用版本号失败，如果出现功能无法使用的情况，请到社区反馈问题");
                                    dialog.setNegativeText(null);
                                    dialog.setPositiveText("知道了");
                                    dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onPositiveClick(Button btnPositive, AlertDialog alertDialog) {
                                            alertDialog.dismiss();

                                            i.setClass(MainGridFragment.this.getActivity(), Window_gifmsg.class);
                                            MainGridFragment.this.getActivity().startActivity(i);
                                        }

                                        @Override
                                        public void onNegativeClick(Button btnNegative, AlertDialog alertDialog) {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    return;
                                } else if (!CommonUtils.getPackageVersion(getActivity(), "com.smile.gifmaker").equals("5.5.5.5845")) {
                                    dialog = new MessageDialog(getActivity());
                                    dialog.setMessage("你使用的快手版本并非(5.5.5.5845)的快手，如果软件出现异常问题，请下载该版本进行使用。");
                                    dialog.setNegativeText("搜索下载");
                                    dialog.setPositiveText("确定");
                                    dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onPositiveClick(Button btnPositive, AlertDialog alertDialog) {
                                            alertDialog.dismiss();

                                            i.setClass(MainGridFragment.this.getActivity(), Window_gifmsg.class);
                                            MainGridFragment.this.getActivity().startActivity(i);
                                        }

                                        @Override
                                        public void onNegativeClick(Button btnNegative, AlertDialog alertDialog) {
                                            if (downloadStarted == false) {
                                                alertDialog.dismiss();

                                                Uri uri = Uri.parse("https://www.baidu.com/s?wd=%E5%BF%AB%E6%89%8B5.5.5.5845&tn=98012088_5_dg&ch=11");
                                                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                                MainGridFragment.this.startActivity(intent);
                                            }
                                        }
                                    });
                                    return;
                                } else {
                                    // Installed with the exact expected version, so Window_gifmsg
                                    // opens with no dialog.
                                    i.setClass(getActivity(), Window_gifmsg.class);
                                    getActivity().startActivity(i);
                                }
                            }
                            break;
                        case 1:
                            // Same null-to-"0" write-back as for typeId, here on the shared
                            // styleId.
                            if (AppConfig.styleId == null) {
                                AppConfig.styleId = "0";
                            }

                            // Flag "1" opens Window_news_ready with sendType "4" and faqImageID h2
                            // instead of gz.
                            if (AppConfig.styleId.equals("1")) {
                                i.setClass(getActivity(), Window_news_ready.class);
                                i.putExtra("sendType", "4");
                                i.putExtra("faqImageID", R.drawable.h2);
                                getActivity().startActivity(i);
                            } else {
                                // Unlike item 0, this app gets only the installed and
                                // version-readable checks, so any readable version launches
                                // Window_qmkge.
                                if (!CommonUtils.isPackageInstalled(getActivity(), "com.tencent.karaoke")) {
                                    dialog = new MessageDialog(getActivity());
                                    dialog.setMessage("该功能需要安装全民K歌，现在开始安装吗？");
                                    dialog.setNegativeText("不了");
                                    dialog.setPositiveText("安装");
                                    dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onPositiveClick(Button btnPositive, AlertDialog alertDialog) {
                                            alertDialog.dismiss();

                                            Uri uri = Uri.parse("http://kg.qq.com/");
                                            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                            MainGridFragment.this.startActivity(intent);
                                        }

                                        @Override
                                        public void onNegativeClick(Button btnNegative, AlertDialog alertDialog) {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    return;

                                } else if (CommonUtils.getPackageVersion(getActivity(), "com.tencent.karaoke").equals("-1")) {
                                    dialog = new MessageDialog(getActivity());
                                    dialog.setMessage("获取全民K歌应用版本号失败，如果出现功能无法使用的情况，请到社区反馈问题");
                                    dialog.setNegativeText(null);
                                    dialog.setPositiveText("知道了");
                                    dialog.show(false, false, new MessageDialog.DialogButtonListener() {
                                        @Override
                                        public void onPositiveClick(Button btnPositive, AlertDialog alertDialog) {
                                            alertDialog.dismiss();

                                            // After the warning, confirming still launches the
                                            // feature; the negative button only closes the dialog.
                                            i.setClass(MainGridFragment.this.getActivity(), Window_qmkge.class);
                                            MainGridFragment.this.getActivity().startActivity(i);
                                        }

                                        @Override
                                        public void onNegativeClick(Button btnNegative, AlertDialog alertDialog) {
                                            alertDialog.dismiss();
                                        }
                                    });
                                    return;
                                } else {
                                    i.setClass(getActivity(), Window_qmkge.class);
                                    getActivity().startActivity(i);
                                }
                            }
                            break;
                        case 2:
                            // Once the user is logged in, item 2 needs no flag or package check.
                            i.setClass(getActivity(), Window_wx_hbbk.class);
                            getActivity().startActivity(i);
                            break;
                        // Positions past 2 do nothing, since the grid holds exactly three items.
                        default:
                            break;
                    }
                }
            }
        });
    }
}
