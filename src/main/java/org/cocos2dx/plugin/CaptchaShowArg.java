package org.cocos2dx.plugin;

/**
 * Gson model of the argument of Captcha.show: where the puzzle is loaded and checked.
 */
class CaptchaShowArg {
    // 获取验证码的地址
    private String getUrl;
    // 获取和校验时提交的内容
    private String getPost;
    // 校验地址
    private String checkUrl;
    // 图片地址前缀
    private String imgBaseUrl;

    public String getGetUrl() {
        return getUrl;
    }

    public String getGetPost() {
        return getPost;
    }

    public String getCheckUrl() {
        return checkUrl;
    }

    public String getImgBaseUrl() {
        return imgBaseUrl;
    }
}
