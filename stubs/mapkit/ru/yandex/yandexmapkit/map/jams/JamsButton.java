// Plain stand-in for Yandex MapKit's JamsButton (a map renderer that cannot be had here); it shows no traffic.
package ru.yandex.yandexmapkit.map.jams;

import android.content.Context;
import android.widget.ImageButton;

public class JamsButton extends ImageButton {
    public JamsButton(Context context) {
        super(context);
    }
}
