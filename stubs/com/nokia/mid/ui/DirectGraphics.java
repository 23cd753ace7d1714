// Stand-in for the Nokia UI API, which no registry serves: passes the colour on to the Graphics; no alpha.
package com.nokia.mid.ui;

public interface DirectGraphics {
    void setARGBColor(int argbColor);
}
