/*
 * Plain holder with no methods, whose fields are all Strings except share. It covers file URLs and
 * sizes, payment type settings, notice text, version text and one newworks field for each feature
 * area. Unset fields stay null.
 */
package com.telvoro.fuyun.jsonData;

import java.util.List;

public class Update {
    
   public String douyin_fileUrl;
    public String wxpay_paytype;
    public String qy_qqpay;
    public String msg;
    public String qy_alipay;
    public String douyin_filesize;
    public String qy_app;
    public String gg_id;
    public String newText;
    public String newWww;
    public String service_ver;
    public String gg_html;
    public String alipay_paytype;
    public String gif_filesize;
    public String qqpay_paytype;
    public String gif_fileUrl;
    public String nr;
    public String qy_wxpay;
    /**
     * share is the only list field, and each element is a share_Data holding title, summary, url
     * and images_url.
     */
    public List<share_Data> share;
    public String stop_text;

    public String giffans_newworks;
    public String giflove_newworks;
    public String gifmsg_newworks;
    public String douzan_newworks;
    public String qmkge_newworks;

    public String qmkge_filesize;
    public String qmkge_fileUrl;

    public String filesize;
}
