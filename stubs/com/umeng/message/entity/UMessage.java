// Stand-in for Umeng push's message entity (com.umeng.message.entity), not served.
// after_open says what a click does: "go_app", "go_url", "go_activity" or "go_custom".
package com.umeng.message.entity;

public class UMessage {
    public String title;
    public String text;
    public String custom;
    public String after_open = "go_app";
    public int builder_id;
}
