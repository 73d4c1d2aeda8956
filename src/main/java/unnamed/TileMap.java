/*
 * Loads a map of 24-pixel tiles from a resource stream and draws it through one static
 * TileMapRenderer shared by every map. loadMap reads the header, tileset names, two layer slots,
 * triggers (handed at once to the triggers scene), an object list and then the tilesets, and sets
 * up the renderer. paint keeps the renderer's wrapping back buffer in step with the scroll
 * position and copies it to the screen. It then draws layers from index 1 in depth passes, with
 * painter callbacks between them. setScroll and setViewSize clamp the view, and unload drops the
 * shared renderer and the tileset data.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap extends Resource {

	public String fileName;
	private int mapWidth;
	private int mapHeight;

	public int scrollX;
	public int scrollY;
	private int viewWidth;
	private int viewHeight;

	private TileSprite[] tilesets;
	private TileLayer[] layers;
	private MenuEntry[] objects;

	private MapScene painter;

	public MapScene triggers;

	/**
	 * Shared by all maps and created once by initMapRenderer; unload sets it to null so the next
	 * load or paint builds a new one.
	 */
	public static TileMapRenderer mapRenderer;

	public TileMap() {
	}

	/**
	 * Loads a map: painter draws the objects between the layers, triggers receives the map's
	 * events (both are the map scene).
	 */
	public static TileMap loadTileMap(String name, MapScene painter, MapScene triggers) {
		TileMap map = new TileMap();
		map.setPainter(painter);
		map.triggers = triggers;
		map.loadMap(name);
		return map;
	}

	public final int getLayerCount() {
		return this.layers.length;
	}

	public static void initMapRenderer(TileMap m) {
		mapRenderer = new TileMapRenderer(m);
		mapRenderer.setViewport(0, 0, Math.min(Display2.screenWidth, m.getWidth()), Math.min(Display2.screenHeight, m.getHeight()));
		TileMapRenderer r = mapRenderer;
		int w = Display2.screenWidth;
		int h = Display2.screenHeight;
		// The buffer is one tile wider than the screen, plus one more when the screen is not a
		// whole number of tiles: width 240 with 24-pixel cells gives 11 columns (264 pixels), and
		// width 176 gives 7+1+1 = 9.
		r.bufferCols = w / r.cellWidth + 1;
		if (w % r.cellWidth != 0) {
			r.bufferCols++;
		}
		r.bufferRows = h / r.cellHeight + 1;
		if (h % r.cellHeight != 0) {
			r.bufferRows++;
		}
		r.bufferWidth = r.bufferCols * r.cellWidth;
		r.bufferHeight = r.bufferRows * r.cellHeight;
		mapRenderer.backImage = Image.createImage(mapRenderer.bufferWidth, mapRenderer.bufferHeight);
		mapRenderer.graphics = mapRenderer.backImage.getGraphics();
	}

	private InputStream mapStream;
	static String currentDir;

	public final boolean loadMap(String name) {
		// An index below 1, meaning no slash or only a leading one, leaves currentDir empty;
		// fileName drops the last two characters, so /maps/a1.m gives a1.
		int idx = name.lastIndexOf('/');
		currentDir = null;
		if (idx < 1) {
			currentDir = "";
		} else {
			currentDir = name.substring(0, idx);
		}
		fileName = name.substring(idx + 1, name.length() - 2);
		System.out.println("name =" + this.fileName);
		// An .ini name becomes an .m name built from the first directory and the file stem:
		// /maps/sub/x.ini gives prefix /maps and stem /x, so /maps/x.m.
		if (name.endsWith(".ini")) {
			int firstSlash;
			String prefix = "";
			if ((firstSlash = name.indexOf('/', 1)) != -1) {
				prefix = name.substring(0, firstSlash);
				name = name.substring(firstSlash, name.length());
			}

			int lastSlash;
			String fileOnly = prefix;
			if ((lastSlash = name.lastIndexOf('/')) != -1) {
				fileOnly = name.substring(lastSlash, name.length() - 4);
				fileOnly = (prefix + fileOnly).trim();
			}
			name = fileOnly + ".m";

		}
		this.mapStream = "a".getClass().getResourceAsStream(name);

		try {
			// The stream must hold, in order: map width and height in tiles, the tileset count and
			// names, a flag byte and a layer for each of two slots, the triggers, then the object
			// list.
			this.mapWidth = DataReader.readInt(mapStream, 1);
			this.mapHeight = DataReader.readInt(mapStream, 1);

			int tileSetCount = DataReader.readInt(mapStream, 1);
			System.out.println("tilesConut = " + tileSetCount);
			String[] tileSetNames = new String[tileSetCount];
			for (int i = 0; i < tileSetCount; i++) {
				tileSetNames[i] = DataReader.readString(mapStream, 0);
			}

			// Exactly two slots are made; a slot whose flag byte is not 1 stays null.
			this.layers = new TileLayer[2];
			for (int l = 0; l < 2; l++) {
				int layerExists;
				if ((layerExists = DataReader.readByte(mapStream)) == 1) {
					this.layers[l] = TileLayer.readLayer(mapStream);
				}
			}

			int triggerCount = DataReader.readInt(mapStream, 1);
			for (int t = 0; t < triggerCount; t++) {
				int hotspotX = DataReader.readByte(mapStream);
				int hotspotY = DataReader.readByte(mapStream);
				int hotspotWidth = DataReader.readInt(mapStream, 1);
				int hotspotHeight = DataReader.readInt(mapStream, 1);
				String triggerName = DataReader.readString(mapStream, 0);
				int eventMask = DataReader.readShort(mapStream, 1);

				// Triggers go to the triggers scene as they are read, so it must be set before
				// loadMap runs, as loadTileMap does.
				this.triggers.spawnEntity(hotspotX, hotspotY, hotspotWidth, hotspotHeight, triggerName, eventMask);
			}
			this.objects = MenuEntry.readList(mapStream);

			this.tilesets = new TileSprite[tileSetNames.length];
			for (int j = 0; j < tileSetNames.length; j++) {
				this.tilesets[j] = TileSprite.load("/tilesets" + tileSetNames[j]);
				if (this.tilesets[j] == null) {
					Log.log("不能加载图块集:" + name + "," + "" + "/tilesets" + tileSetNames[j]);
					// A missing tileset returns false before sizes and the renderer are set; the
					// finally block still closes the stream.
					return false;
				}
			}

		} catch (IOException ex) {
			// A read error is only printed; the method goes on to set sizes and the renderer and
			// returns true.
			ex.printStackTrace();
		} finally {
			// closed on every path: a read error and a missing tileset too
			try {
				if (this.mapStream != null) {
					this.mapStream.close();
				}
			} catch (IOException ex) {
			}
			this.mapStream = null;
		}
		// Pixel size is tiles times 24, cut to a short.
		this.width = (short) (this.mapWidth * 24);
		this.height = (short) (this.mapHeight * 24);
		if (mapRenderer == null) {
			initMapRenderer(this);
		}
		mapRenderer.setViewport(0, 0, Math.min(Display2.screenWidth, this.getWidth()), Math.min(Display2.screenHeight, this.getHeight()));
		mapRenderer.loadMapMetrics();
		TileMapRenderer r = mapRenderer;
		// When the overlay flag is set, the whole back buffer is cleared and redrawn from the
		// renderer cursor's tile; paint clears the flag again.
		if (ResourceLoader.drawOverlay) {
			r.graphics.setColor(0);
			r.graphics.fillRect(0, 0, r.backImage.getWidth(), r.backImage.getHeight());
			int tileX = r.cursorX / r.cellWidth;
			int tileY = r.cursorY / r.cellHeight;
			r.drawTiles(r.graphics, tileX, tileY, tileX + r.bufferCols, tileY + r.bufferRows);
		}

		return true;
	}

	/**
	 * Moves every animated tileset cell on by wall time. A cell with stamp -1 starts at entry 0,
	 * and later calls advance the cursor once its stamp has passed, wrapping so a 3-entry cell
	 * goes 0, 1, 2, 0. Each step stores getPackedHigh as the cell's frame and adds getPackedLow to
	 * the current time as the next deadline.
	 */
	public final void updateAnimations() {
		if (tilesets == null) {
			return;
		}
		for (int i = 0; i < tilesets.length; i++) {
			TileSprite s = this.tilesets[i];
			// a tileset that failed to load has nothing to animate
			if (s == null) {
				continue;
			}
			for (int j = 0; j < s.cells.length; j++) {
				PackedGrid cell;
				if ((cell = s.cells[j]).getLength() != 0) {
					if (cell.stamp == -1L) {
						cell.cursor = 0;
						int index = cell.getPackedHigh();
						int delay = cell.getPackedLow();
						cell.stamp = DataReader.currentTime() + delay;
						s.frames[j] = index;
					} else {
						if (DataReader.currentTime() >= cell.stamp) {
							cell.cursor = (cell.cursor + 1) % cell.getLength();
							int index = cell.getPackedHigh();
							int delay = cell.getPackedLow();
							cell.stamp = DataReader.currentTime() + delay;
							s.frames[j] = index;
						}
					}
				}
			}
		}
	}

	public final void paint(Graphics g) {
		ResourceLoader.drawOverlay = false;

		// A map smaller than the screen is centred on a cleared screen: map width 192 on a 240
		// screen shifts by (240-192)/2 = 24, and the end of paint shifts back by the same amount.
		if (this.getWidth() < Display2.screenWidth || this.getHeight() < Display2.screenHeight) {
			g.setColor(0);
			g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
			if (this.getWidth() < Display2.screenWidth) {
				g.translate(Display2.screenWidth - this.getWidth() >> 1, 0);
			}
			if (this.getHeight() < Display2.screenHeight) {
				g.translate(0, Display2.screenHeight - this.getHeight() >> 1);
			}
		}

		MapScene mapPainter = this.painter;

		int originX = 0;
		int originY = 0;

		// The visible tile range is clamped to the map: scrollX 100 with viewWidth 240 gives
		// columns 4 to 14, and xStart = 4*24-100 = -4 is the pixel offset of the first column.
		int colStart = this.scrollX / 24;
		int rowStart = this.scrollY / 24;
		int colEnd = (this.scrollX + this.viewWidth) / 24;
		int rowEnd = (this.scrollY + this.viewHeight) / 24;
		colStart = Math.min(this.mapWidth - 1, Math.max(0, colStart));
		colEnd = Math.min(this.mapWidth - 1, Math.max(0, colEnd));
		rowStart = Math.min(this.mapHeight - 1, Math.max(0, rowStart));
		rowEnd = Math.min(this.mapHeight - 1, Math.max(0, rowEnd));
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();

		int xStart = originX + colStart * 24 - this.scrollX;
		int yStart = originY + rowStart * 24 - this.scrollY;

		g.clipRect(originX, originY, this.viewWidth, this.viewHeight);
		if (mapRenderer == null) {
			TileMap.initMapRenderer(this);
		}
		if (mapRenderer != null) {
			TileMapRenderer r = mapRenderer;
			r.cursorX = this.scrollX;
			r.cursorY = this.scrollY;

			r = TileMap.mapRenderer;
			int col = r.cursorX / r.cellWidth;
			int row = r.cursorY / r.cellHeight;
			int prevCol = r.drawnScrollX / r.cellWidth;
			int prevRow = r.drawnScrollY / r.cellHeight;
			// Still on the same tile as the last draw, so no tiles are redrawn and only the pixel
			// scroll is recorded.
			if (col == r.drawnCol && row == r.drawnRow) {
				r.drawnScrollX = r.cursorX;
				r.drawnScrollY = r.cursorY;
			} else {
				// The first draw (drawnCol and drawnRow -1), or a move of a whole buffer width or
				// height, redraws the full buffer from the new tile.
				if (r.drawnCol == -1 && r.drawnRow == -1 || Math.abs(col - prevCol) >= r.bufferCols || Math.abs(row - prevRow) >= r.bufferRows) {
					r.drawTiles(r.graphics, col, row, col + r.bufferCols, row + r.bufferRows);
				} else {
					// only redraw the strips of the back buffer that scrolled into view
					int x = r.cursorX >= r.drawnScrollX ? prevCol : col;
					int y = r.cursorY >= r.drawnScrollY ? prevRow : row;
					int difCol = col + prevCol - x;
					int difRow = row + prevRow - y;
					// Scrolling right starts the new columns at the old buffer's right edge;
					// scrolling left starts them at x.
					int fromCol = r.drawnScrollX < r.cursorX ? x + r.bufferCols : x;
					int toCol = fromCol - x + difCol;
					// An empty column range while the pixel scroll still changed is widened by one
					// column in the direction of the scroll.
					if (fromCol == toCol) {
						if (r.cursorX > r.drawnScrollX) {
							fromCol--;
						} else if (r.cursorX < r.drawnScrollX) {
							toCol++;
						}
					}
					int fromRow = r.drawnScrollY <= r.cursorY ? difRow : y;
					r.drawTiles(r.graphics, fromCol, fromRow, toCol, fromRow + r.bufferRows);
					int remCol = difCol;
					int remColEnd = x + r.bufferCols;
					// Rows follow the same rule: scrolling down draws below the old buffer's
					// bottom, and an empty row range is widened by one.
					int remRow = r.drawnScrollY < r.cursorY ? y + r.bufferRows : y;
					int remRowEnd = r.drawnScrollY < r.cursorY ? difRow + r.bufferRows : difRow;
					if (remRow == remRowEnd) {
						if (r.cursorY > r.drawnScrollY) {
							remRow--;
						} else if (r.cursorY < r.drawnScrollY) {
							remRowEnd++;
						}
					}
					r.drawTiles(r.graphics, remCol, remRow, remColEnd, remRowEnd);
				}
				// Recording the drawn tile and pixel scroll lets the next paint redraw only what
				// changed.
				r.drawnCol = col;
				r.drawnRow = row;
				r.drawnScrollX = r.cursorX;
				r.drawnScrollY = r.cursorY;
			}

			// the back buffer wraps around, so it is drawn in four parts
			r = TileMap.mapRenderer;
			// Splits the wrapped buffer at the cursor. cursorX 300 with bufferWidth 264 gives modX
			// 36, a left part of 228 and a right part of 36.
			int modX = r.cursorX % r.bufferWidth;
			int modY = r.cursorY % r.bufferHeight;
			int leftWidth = r.bufferWidth - modX;
			int rightWidth = r.bufferWidth - leftWidth;
			int topHeight = r.bufferHeight - modY;
			int bottomHeight = r.bufferHeight - topHeight;
			r.drawClippedImage(g, 0, 0, leftWidth, topHeight, -modX, -modY);
			r.drawClippedImage(g, leftWidth, 0, rightWidth, topHeight, leftWidth, -modY);
			r.drawClippedImage(g, 0, topHeight, leftWidth, bottomHeight, -modX, topHeight);
			r.drawClippedImage(g, leftWidth, topHeight, rightWidth, bottomHeight, leftWidth, topHeight);

			// Restores the caller's clip that clipRect narrowed.
			g.setClip(clipX, clipY, clipWidth, clipHeight);
		}

		// Layer 0 is not drawn here. For each later layer, a pass draws the tiles whose cell width
		// equals depth and finds the smallest larger width for the next pass, so widths 0, 2 and 5
		// give passes at 0, 2 and 5. The painter is called before every pass with the previous and
		// current depth, after the layer with -1, and once more with layer -1 at the end.
		int depth = 0;
		if (this.layers != null) {
			for (int l = 1; l < this.layers.length; l++) {
				TileLayer layer = this.getLayer(l);
				int prevDepth = -1;
				if (layer != null) {
					int stepX = layer.cellWidth;
					int stepY = layer.cellHeight;
					int nextDepth;
					do {
						if (mapPainter != null) {
							mapPainter.render(g, l, prevDepth, depth, this);
						}
						nextDepth = -1;
						int drawX = xStart;
						int drawY = yStart;
						for (int tileRow = rowStart; tileRow <= rowEnd; tileRow++) {
							for (int tileCol = colStart; tileCol <= colEnd; tileCol++) {
								// tile value: bits 12-15 tileset index + 1, bits 9-11 transform, bits 0-8 cell index + 1
								int tile = layer.getTileAt(tileCol, tileRow);
								int setIndex;
								TileSprite tileset;
								// A set field of 0 marks an empty tile: value 0x2205 gives set 2
								// (tileset 1), transform 1 and cell 5 (index 4).
								if ((setIndex = tile >> 12 & 0xf) != 0 && (tileset = this.getTileset(setIndex - 1)) != null) {
									int cellIndex = (tile & 0x1ff) - 1;
									int transform = tile >> 9 & 7;
									PackedGrid cell;
									if ((cell = tileset.getCell(cellIndex)) != null) {
										int cellDepth;
										if ((cellDepth = cell.getWidth()) == depth) {
											tileset.draw(g, drawX, drawY, cellIndex, transform);
										} else if (cellDepth > depth && (nextDepth == -1 || nextDepth > cellDepth)) {
											nextDepth = cellDepth;
										}
									}
								}
								// The layer's cellWidth and cellHeight act as the pixel step between
								// tiles.
								drawX += stepX;
							}
							drawY += stepY;
							drawX = xStart;
						}
						prevDepth = depth;
						depth = nextDepth;
					} while (nextDepth != -1);
				}
				if (mapPainter != null) {
					mapPainter.render(g, l, prevDepth, -1, this);
				}
			}
		}
		if (mapPainter != null) {
			mapPainter.render(g, -1, -1, -1, this);
		}

		if (this.getWidth() < Display2.screenWidth) {
			g.translate(this.getWidth() - Display2.screenWidth >> 1, 0);
		}
		if (this.getHeight() < Display2.screenHeight) {
			g.translate(0, this.getHeight() - Display2.screenHeight >> 1);
		}
	}

	public final MenuEntry findObject(int x, int y) {
		// Searches from the last object back, so a later entry at the same event column and row
		// wins; returns null when none matches.
		for (int i = this.objects.length - 1; i >= 0; i--) {
			int index;
			MenuEntry e = (index = i) >= 0 && index <= this.objects.length ? this.objects[index] : null;
			if (e.eventCol == x && e.eventRow == y) {
				return e;
			}
		}

		return null;
	}

	public final int getMapWidth() {
		return this.mapWidth;
	}

	public final int getMapHeight() {
		return this.mapHeight;
	}

	public final void setPainter(MapScene p) {
		this.painter = p;
	}

	public final TileLayer getLayer(int index) {
		if (index < 0 || index > this.layers.length) {
			throw new IndexOutOfBoundsException();
		}
		return this.layers[index];
	}

	public final TileSprite getTileset(int index) {
		// A null tileset array or an index past the end gives null.
		if (this.tilesets == null || index > this.tilesets.length - 1) {
			return null;
		}
		return this.tilesets[index];
	}

	/**
	 * Returns null for an empty tile or layer slot, a missing tileset or a zero cell field.
	 */
	public final PackedGrid getTile(int layer, int i, int j) {
		if (layer < 0 || layer > this.layers.length) {
			throw new IndexOutOfBoundsException();
		}
		TileLayer layerData = this.layers[layer];
		if (layerData == null) {
			return null;
		}
		int ti;
		TileSprite ts;
		if ((ti = ((layerData.getTileAt(i, j) >> 12 & 0xf) - 1)) >= 0) {
			int index;
			if ((ts = this.getTileset(ti)) == null) {
				return null;
			}
			if ((index = (layerData.getTileAt(i, j) & 0x1ff) - 1) >= 0) {
				return ts.getCell(index);
			}
		}
		return null;
	}

	public final void setScroll(int x, int y) {
		// Each axis is clamped to 0 through size minus view: width 480, view 240 and x 300 give
		// 240, and a map narrower than the view stays at 0.
		if (x < 0) {
			this.scrollX = 0;
		} else if (x + this.viewWidth > this.width) {
			this.scrollX = this.width - this.viewWidth;
			if (this.scrollX < 0) {
				this.scrollX = 0;
			}
		} else {
			this.scrollX = x;
		}
		if (y < 0) {
			this.scrollY = 0;
		} else if (y + this.viewHeight > this.height) {
			this.scrollY = this.height - this.viewHeight;
			if (this.scrollY < 0) {
				this.scrollY = 0;
			}
		} else {
			this.scrollY = y;
		}
	}

	public final void setViewSize(int w, int h) {
		// Negative sizes become 0.
		if (w < 0) {
			this.viewWidth = 0;
		} else {
			this.viewWidth = w;
		}
		if (h < 0) {
			this.viewHeight = 0;
		} else {
			this.viewHeight = h;
		}
	}

	public final void scrollBy(int dx, int dy) {
		this.setScroll(this.scrollX + dx, this.scrollY + dy);
	}

	public final int getViewWidth() {
		return this.viewWidth;
	}

	public final int getViewHeight() {
		return this.viewHeight;
	}

	public final void unload() {
		// Clearing the shared renderer makes the next loadMap or paint create a new one; each
		// tileset's image is released before the arrays are dropped.
		mapRenderer = null;
		if (this.tilesets != null) {
			int length = this.tilesets.length;

			for (int i = 0; i < length; ++i) {
				TileSprite tileset;
				if ((tileset = this.tilesets[i]) != null) {
					tileset.image = null;
				}
			}
		}

		this.tilesets = null;
		this.layers = null;
		this.objects = null;
	}
}
