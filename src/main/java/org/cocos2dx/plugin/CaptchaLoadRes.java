/*
 * Gson model of the captcha load reply: flag is 1 on success, and the nested object holds the two
 * image names.
 */
package org.cocos2dx.plugin;

class CaptchaLoadRes {
    // 状态标识，1 为成功
    private int flag;
    // 响应数据
    private _success success;

    public int getFlag() {
        return flag;
    }

    public void setFlag(int flag) {
        this.flag = flag;
    }

    public _success getSuccess() {
        return success;
    }

    public void setSuccess(_success success) {
        this.success = success;
    }

    /**
     * Reads the nested object's a field; loadCaptcha calls it only after the flag check.
     */
    public String getBgImg() {
        return success.a;
    }
    public String getSliderImg() {
        return success.b;
    }

    public class _success {
        // 背景图片里面缺块的图片
        private String a;
        // 滑块图片
        private String b;

    }
}
