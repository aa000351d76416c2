/*
 * Stand-in for ShareSDK (one-key sharing to WeChat), which no registry here serves: it shares
 * nothing and logs, under the tag "ShareSDK", what would be shared to which platform.
 */
package cn.sharesdk.framework;

public class Platform {
    private final String name;

    public Platform(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * What is shared to one platform.
     */
    public static class ShareParams {
        private String title;
        private String text;

        public ShareParams(String title, String text) {
            this.title = title;
            this.text = text;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setText(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return "title=" + title + ", text=" + text;
        }
    }
}
