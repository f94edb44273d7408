package emp.hbu.daka;

/**
 * The offsets keep the distance between touch point and handle constant while dragging.
 */
public class SelectHandle {
	
	int cn;           // number of column in which handle is located
	int ln;           // number of line in which handle is located
	int wn;           // number of word in which handle is located
	int x;            // x position of handle
	int xOffset;      // distance of rawX from position of handle
	int y;            // y position of handle
	int yOffset;      // distance of rawY from position of handle

}
