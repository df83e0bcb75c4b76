// Stand-in for com.mzelzoghbi.zgallery.entities.ZColor (library not served here): the title
// colours our callers pass to ZGrid.setToolbarTitleColor.
package com.mzelzoghbi.zgallery.entities;

public enum ZColor {
    WHITE,
    BLACK
}
