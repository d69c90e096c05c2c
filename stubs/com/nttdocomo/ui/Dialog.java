// Stand-in for the DoJa phone runtime: a modal message box.
package com.nttdocomo.ui;

import java.util.Collections;
import java.util.List;
import java.util.ArrayList;

public final class Dialog {
    public static final int DIALOG_INFO = 0;
    public static final int DIALOG_ERROR = 2;
    public static final int DIALOG_YESNO = 3;
    public static final int BUTTON_OK = 1;
    public static final int BUTTON_YES = 4;
    public static final int BUTTON_NO = 8;

    /** The texts of the boxes shown, in order. */
    public static final List<String> shown = Collections.synchronizedList(new ArrayList<String>());

    private final int type;
    private final String title;
    private String text = "";

    public Dialog(int type, String title) {
        this.type = type;
        this.title = title;
    }

    public void setText(String text) {
        this.text = text;
    }

    /** Waits for the answer: BUTTON_YES or BUTTON_NO for a YES/NO box, BUTTON_OK otherwise. */
    public int show() {
        shown.add(text);
        if (type == DIALOG_YESNO) return PhoneWindow.ask(title, text) ? BUTTON_YES : BUTTON_NO;
        PhoneWindow.tell(title, text, type == DIALOG_ERROR);
        return BUTTON_OK;
    }
}
