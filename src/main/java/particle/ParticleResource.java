/*
 * Describes one image drawn from a cell of the particle texture atlas and hands its bitmap between
 * the thread that sets it and the thread that reads it, using one lock. The cell position is fixed
 * at construction from the index and grid count. getBitmap waits until setBitmap supplies a bitmap
 * or release is called. The state moves from Waiting through Loading to Loaded, and reaching
 * Loaded or being released recycles the bitmap.
 */
package particle;

import android.graphics.Bitmap;

public class ParticleResource {
	public Object         lock;
	public boolean        released;
	public String         path;
	public String         name;
	public int            index;
	public ResourceState  state;
	public Bitmap         bitmap;
	public int            offsetX;
	public int            offsetY;
	public int            width;
	public int            height;
	public int            cellWidth;

	public ParticleResource(String name, int left_size) {
		this(name, left_size, 0, 1);
	}

	public ParticleResource(String path, int left_size, int index_num, int grid_cell_count) {
		this.lock = new Object();
		this.released = false;
		this.name = path;
		this.index = index_num;
		this.bitmap = null;
		this.path = null;
		// Cells per side of the square animation grid
		int grid_width = 1;
		// Grid counts up to 4, 16 and 64 give 2, 4 and 8 cells per side; above 64 the grid stays
		// at 1. For example, left_size 1024 with 16 cells and index 6 gives a cell of 256, offsetX
		// 256 and offsetY 512, so offsetX follows the row and offsetY the column.
		if (grid_cell_count > 1) {
			if (grid_cell_count <= 4) {
				grid_width = 2;
			} else if (grid_cell_count <= 16) {
				grid_width = 4;
			} else if (grid_cell_count <= 64) {
				grid_width = 8;
			}
		}
		this.cellWidth = left_size / grid_width;
		this.offsetX = (index_num / grid_width) * this.cellWidth;
		this.offsetY = (index_num % grid_width) * this.cellWidth;
		this.state = ResourceState.Waiting;
	}

	public Bitmap getBitmap() {
		synchronized (this.lock) {
			// Waits once, for at most 2000000 ms, and only while no bitmap has arrived and the
			// resource is neither released nor Loaded. It then returns whatever is set, which can
			// be null. An interrupt is rethrown as a RuntimeException.
			if (this.bitmap == null && !this.released && this.state != ResourceState.Loaded) {
				try {
					this.lock.wait(2000000L);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
			}
			return this.bitmap;
		}
	}

	public String getName() {
		return this.name;
	}

	public String getPath() {
		if (this.path != null) {
			return this.path + "/" + this.name;
		}
		return this.name;
	}

	public int getHeight() {
		return this.height;
	}

	public int getIndex() {
		return this.index;
	}

	public int getOffsetY() {
		return this.offsetY;
	}

	public int getOffsetX() {
		return this.offsetX;
	}

	public ResourceState getState() {
		ResourceState resourceState;
		synchronized (this.lock) {
			resourceState = this.state;
		}
		return resourceState;
	}

	public int getCellWidth() {
		return this.cellWidth;
	}

	public int getWidth() {
		return this.width;
	}

	public void release() {
		synchronized (this.lock) {
			// Because released is set before the bitmap is recycled, later setBitmap calls ignore
			// their bitmap.
			this.released = true;
			this.lock.notify();
			if (this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
		}
	}

	public void setPath(String new_path) {
		this.path = new_path;
	}

	public void setBitmap(Bitmap bm) {
		synchronized (this.lock) {
			if (!this.released) {
				this.bitmap = bm;
				// width and height stay 0 until a bitmap is set.
				this.width = bm.getWidth();
				this.height = this.bitmap.getHeight();
				this.lock.notifyAll();
			}
		}
	}

	public void setState(ResourceState resource_state) {
		synchronized (this.lock) {
			this.state = resource_state;
			// Loaded means the pixels are already in the GPU texture, so the bitmap is recycled
			// and dropped.
			if (ResourceState.Loaded == resource_state && this.bitmap != null) {
				this.bitmap.recycle();
				this.bitmap = null;
			}
		}
	}

	public enum ResourceState {
		Waiting,
		Loading,
		Loaded
	}
}
