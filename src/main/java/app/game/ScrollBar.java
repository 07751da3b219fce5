/*
 * Vertical scroll bar drawn from a five-frame strip image, with a filled rounded rectangle as the
 * thumb. The scroll state is scrollOffset, which runs from baseOffset down to baseOffset minus
 * pageCount item heights. updateThumb derives pageCount, thumbIndex and thumbY from it, and both
 * the constructor and paint call it first. hitTest classifies a press and records dragStartY. drag
 * then turns pointer travel into whole item steps and clamps the result through scrollTo.
 */
package app.game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ScrollBar {
    public int x;
    public int y;
    public int arrowSize;
    public int pageCount;
    public int width;
    public int height;
    public int baseOffset;
    public int thumbStep;
    public int thumbIndex;
    public Image barImage;
    public int totalHeight;
    public int columns;
    public int trackLength;
    public int contentLength;
    public int viewHeight;
    public int scrollOffset;
    public int itemHeight;
    public int dragStartY;
    public int thumbSteps;
    public int thumbY;
    public int thumbHeight;
    /**
     * Leaves viewHeight at 0, so updateThumb sets pageCount to 0 and paint draws nothing.
     */
    public ScrollBar() {
        columns = 5;
    }
    // 位置，内容总高度，面板高度，单项高度，起始偏移
    public ScrollBar(int x, int y, int totalHeight, int panelHeight, int itemHeight, int startOffset) {
        columns = 5;
        if (barImage == null) {
            barImage = ImageLoader.loadImageAlt("ui4");
        }
        // The five frames sit side by side in one strip, so each is width/columns wide. Every
        // segment of the bar is laid out in arrowSize units.
        this.arrowSize = barImage.getHeight();
        width = barImage.getWidth() / columns;
        this.x = x;
        this.y = y;
        scrollOffset = startOffset;
        this.itemHeight = itemHeight;
        height = panelHeight;
        this.totalHeight = totalHeight;
        viewHeight = panelHeight;
        baseOffset = startOffset;
        int remainder = totalHeight % panelHeight;
        // The track excludes two arrow cells and contentLength removes two more. thumbSteps rounds
        // contentLength up in arrowSize units: panel 100 with arrowSize 10 gives 80, 60 and 6.
        trackLength = height - 2 * this.arrowSize;
        contentLength = trackLength - 2 * this.arrowSize;
        thumbSteps = contentLength % this.arrowSize == 0 ? contentLength / this.arrowSize : contentLength / this.arrowSize + 1;
        if (totalHeight == 0) {
            return;
        }
        // The thumb height is the visible share of the track, plus 1 when totalHeight is not a
        // multiple of panelHeight. For example, track 80, panel 100 and total 250 give 8000/250 +
        // 1 = 33.
        thumbHeight = remainder == 0 ? trackLength * panelHeight / totalHeight : trackLength * panelHeight / totalHeight + 1;
        updateThumb();
    }

    public final void paint(Graphics g) {
        updateThumb();
        if (pageCount <= 0) {
            return;
        } else {
            ImageLoader.drawClippedFrame(g, barImage, x, y, columns, 1, 0, 0);
            ImageLoader.drawClippedFrame(g, barImage, x, y + arrowSize, columns, 1, 1, 0);
            for (int i = 0; i < thumbSteps; i++) {
                if ((i + 1) * arrowSize > trackLength) {
                    ImageLoader.drawClippedFrame(g, barImage, x, y + height - 3 * arrowSize, columns, 1, 2, 0);
                } else {
                    ImageLoader.drawClippedFrame(g, barImage, x, y + (i + 2) * arrowSize, columns, 1, 2, 0);
                }
            }
            ImageLoader.drawClippedFrame(g, barImage, x, y + height - 2 * arrowSize, columns, 1, 3, 0);
            ImageLoader.drawClippedFrame(g, barImage, x, y + height - arrowSize, columns, 1, 4, 0);
            if (pageCount > 0) {
                g.setColor(3870937);
                g.fillRoundRect(x, thumbY, width, thumbHeight, 8, 8);
            }
            return;
        }
    }

    public final void updateThumb() {
        if (viewHeight == 0 || totalHeight < viewHeight) {
            pageCount = 0;
            return;
        } else {
            int spare = (totalHeight - viewHeight) % itemHeight;
            // pageCount is the number of item-height steps needed to reach the hidden content,
            // rounded up: total 300, view 100 and item 30 give 200/30, rounded up to 7.
            pageCount = spare == 0 ? (totalHeight - viewHeight) / itemHeight : (totalHeight - viewHeight) / itemHeight + 1;
            if (pageCount > 0) {
                thumbStep = (trackLength - thumbHeight) / pageCount;
                // thumbIndex is how many items the content has scrolled past baseOffset, rounded
                // up and clamped to 0..pageCount.
                thumbIndex = (baseOffset - scrollOffset) % itemHeight == 0 ? (baseOffset - scrollOffset) / itemHeight : (baseOffset - scrollOffset) / itemHeight + 1;
                if (thumbIndex > pageCount) {
                    thumbIndex = pageCount;
                }
                if (thumbIndex < 0) {
                    thumbIndex = 0;
                }
                thumbY = y + arrowSize + thumbIndex * thumbStep;
                // On the last page the thumb is pinned so its bottom meets the bottom arrow cell.
                if (thumbIndex >= pageCount) {
                    thumbY = y + height - arrowSize - thumbHeight;
                }
            }
            return;
        }
    }

    public final void scrollTo(int newOffset) {
        scrollOffset = newOffset;
        // scrollOffset falls as content scrolls, so the clamp keeps it between baseOffset -
        // pageCount * itemHeight and baseOffset.
        if (scrollOffset > baseOffset) {
            scrollOffset = baseOffset;
        } else if (scrollOffset < baseOffset - pageCount * itemHeight) {
            scrollOffset = baseOffset - pageCount * itemHeight;
        }
    }

    /**
     * Returns 3 when the bar cannot scroll or nothing is hit. It returns 1 for the top arrow or
     * the track above the thumb, and 2 for the bottom arrow or the track below it.
     */
    public final int hitTest(int pointerX, int pointerY) {
        if (pageCount <= 0) {
            return 3;
        }
        dragStartY = pointerY;
        int result = 3;
        if (UiHelper.rectContains(pointerX, pointerY, x, y, width, arrowSize)) {
            result = 1;
        } else if (UiHelper.rectContains(pointerX, pointerY, x, y + height - arrowSize, width, arrowSize)) {
            result = 2;
        } else if (UiHelper.rectContains(pointerX, pointerY, x, thumbY + thumbHeight, width, y + height - thumbY - thumbHeight)
                || UiHelper.rectContains(pointerX, pointerY, x, y, width, thumbY - y)) {
            if (pointerY > thumbY) {
                result = 2;
            } else if (pointerY < thumbY) {
                result = 1;
            } else if (pointerY > thumbY && pointerY < thumbY + thumbHeight) {
                result = 4;
            }
        }
        return result;
    }

    public final int drag(int pointerX, int pointerY) {
        int delta = 0;
        if (pageCount <= 0 || thumbStep == 0) {
            return 0;
        }
        // A dragStartY of 0 is taken to mean no press has been recorded yet.
        if (dragStartY == 0) {
            dragStartY = pointerY;
        }
        int steps = 0;
        if (UiHelper.rectContains(pointerX, pointerY, x, y, width, height)) {
            if (pointerY > thumbY && pointerY <= thumbY + thumbHeight) {
                if (pointerY > dragStartY) {
                    // Travel is converted to whole thumb steps, rounded up, and each step moves
                    // the content one itemHeight. With thumbStep 7, a 10-pixel move down gives 2
                    // steps.
                    steps = (pointerY - dragStartY) % thumbStep == 0 ? (pointerY - dragStartY) / thumbStep : (pointerY - dragStartY) / thumbStep + 1;
                    scrollOffset -= steps * itemHeight;
                    delta = steps;
                } else if (pointerY < dragStartY) {
                    steps = (dragStartY - pointerY) % thumbStep == 0 ? (dragStartY - pointerY) / thumbStep : (dragStartY - pointerY) / thumbStep + 1;
                    delta = -steps;
                    scrollOffset += steps * itemHeight;
                }
            }
            scrollTo(scrollOffset);
        }
        // Resetting the start point makes each call measure only the movement since the previous
        // event. The returned delta is the step count even when scrollTo clamps.
        dragStartY = pointerY;
        return delta;
    }
}
