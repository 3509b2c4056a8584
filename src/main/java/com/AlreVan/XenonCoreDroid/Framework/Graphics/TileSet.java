/*
 * Describes a texture as a grid of equal cells in normalized 0 to 1 coordinates, with cell size
 * kept at 1/cols by 1/rows. It is built directly or loaded from a TileSet XML element, which also
 * names a Material and maps tile ids to cell positions. getRect gives one cell's bounds shrunk by
 * padding, and apply writes the texture coordinates of a block of cells into a sprite.
 */
package com.AlreVan.XenonCoreDroid.Framework.Graphics;

import com.AlreVan.XenonCoreDroid.XeAssets;
import com.AlreVan.XenonCoreDroid.XeUtils;

import java.util.HashMap;

public class TileSet extends XeAssets.Asset {
    private Material _material;
    /**
     * Kept at least 1 by the setters, which also recompute _cellW and _cellH, so always change
     * them through setCols and setRows.
     */
    private int _cols = 1, _rows = 1;
    private float _cellW = 1.0f, _cellH = 1.0f;
    private float _width = 0.0f, _height = 0.0f;
    private float _padding = 0.0f;
    /**
     * Maps a tile id to {col, row}, both clamped into the grid as it stood when loaded.
     */
    private HashMap<String, int[]> _tiles = new HashMap<String, int[]>();

    protected TileSet(XeAssets owner, String path) {
        super(owner, path);
    }

    protected TileSet(XeAssets owner, Integer id) {
        super(owner, id);
    }

    /**
     * The setters clamp cols and rows, so 0 or a negative count becomes a single column or row.
     */
    public TileSet(Material material, int cols, int rows, float width, float height, float padding) {
        this._material = material;
        this.setCols(cols);
        this.setRows(rows);
        this._width = width;
        this._height = height;
        this._padding = padding;
    }

    @Override
    protected boolean onLoadAsset(XeUtils.Xml xml, XeUtils.Resource resource) {
        // The material is found by turning its path into a resource id and asking the owning asset
        // set for a Material with that id.
        String materialPath = xml.getValue("TileSet", "materialPath");
        int materialId= XeUtils.Resource.getId(this.getOwner().getContext(), materialPath);
        this._material = (Material)this.getOwner().get(materialId, Material.class);
        String strCols = xml.getValue("TileSet", "cols");
        String strRows = xml.getValue("TileSet", "rows");
        String strWidth = xml.getValue("TileSet", "width");
        String strHeight = xml.getValue("TileSet", "height");
        String strPadding = xml.getValue("TileSet", "padding");
        // A missing or unparsable value keeps the current one. Cols and rows are read before the
        // tiles so that tile positions clamp against the loaded grid.
        try { this.setCols(Integer.parseInt(strCols)); } catch(Exception e) {}
        try { this.setRows(Integer.parseInt(strRows)); } catch(Exception e) {}
        try { this._width = Float.parseFloat(strWidth); } catch(Exception e) {}
        try { this._height = Float.parseFloat(strHeight); } catch(Exception e) {}
        try { this._padding = Float.parseFloat(strPadding); } catch(Exception e) {}
        this._tiles.clear();
        XeUtils.Xml.Element el = xml.get("TileSet");
        if(el == null) return true;
        for(XeUtils.Xml.Element e : el.getElements()) {
            if(!e.getName().equals("Tile")) continue;
            String id = e.getValue("", "id");
            // The first Tile with a given id wins and later duplicates are skipped.
            if(this._tiles.containsKey(id)) continue;
            String col = e.getValue("", "col");
            String row = e.getValue("", "row");
            // A non-numeric col or row drops the tile silently; an out-of-range value is clamped,
            // so with 4 cols a col of "7" becomes 3.
            try {
                this._tiles.put(id, new int[]{
                        Math.max(0, Math.min(this._cols - 1, Integer.parseInt(col))),
                        Math.max(0, Math.min(this._rows - 1, Integer.parseInt(row)))
                });
            } catch(Exception ee) {}
        }
        return true;
    }

    public Material getMaterial() {
        return this._material;
    }

    public void setMaterial(Material value) {
        this._material = value;
    }

    public int getCols() {
        return this._cols;
    }

    public void setCols(int value) {
        this._cols = Math.max(1, value);
        this._cellW = 1.0f / this._cols;
    }

    public int getRows() {
        return this._rows;
    }

    public void setRows(int value) {
        this._rows = Math.max(1, value);
        this._cellH = 1.0f / this._rows;
    }

    public float getCellWidth() {
        return this._cellW;
    }

    public float getCellHeight() {
        return this._cellH;
    }

    public float getWidth() {
        return this._width;
    }

    public void setWidth(float value) {
        this._width = value;
    }

    public float getHeight() {
        return this._height;
    }

    public void setHeight(float value) {
        this._height = value;
    }

    public float getPadding() {
        return this._padding;
    }

    public void setPadding(float value) {
        this._padding = value;
    }

    public int[] getTile(String id) {
        // Returns null for an unknown id; the array returned is the stored one, so writing into it
        // changes the tile.
        return this._tiles.containsKey(id) ? this._tiles.get(id) : null;
    }

    public float[] getRect(int col, int row) {
        // Padding becomes normalized units by dividing by the full width, and is 0 unless both
        // padding and width are positive; width 256 with padding 2 gives an inset of about 0.0078.
        float fixw = this._padding > 0.0f ? (this._width > 0.0f ? (1.0f / this._width) * this._padding : 0.0f) : 0.0f;
        float fixh = this._padding > 0.0f ? (this._height > 0.0f ? (1.0f / this._height) * this._padding : 0.0f) : 0.0f;
        // Returns {x1, y1, x2, y2} for the clamped cell; with 4 cols, col 2 and no padding, x runs
        // from 0.5 to 0.75.
        return new float[]{
                this._cellW * Math.max(0, Math.min(this._cols - 1, col)) + fixw,
                this._cellH * Math.max(0, Math.min(this._rows - 1, row)) + fixh,
                this._cellW * (Math.max(0, Math.min(this._cols - 1, col)) + 1) - fixw,
                this._cellH * (Math.max(0, Math.min(this._rows - 1, row)) + 1) - fixh
        };
    }

    public void apply(Sprite sprite, int startCol, int startRow, int endCol, int endRow) {
        // Start and end may come in either order; both cells are included, so 1 to 3 covers three
        // columns.
        int firstCol = Math.min(startCol, endCol), firstRow = Math.min(startRow, endRow);
        int lastCol = Math.max(startCol, endCol), lastRow = Math.max(startRow, endRow);
        float
                x1 = this._cellW * Math.max(0, Math.min(this._cols - 1, firstCol)),
                y1 = this._cellH * Math.max(0, Math.min(this._rows - 1, firstRow)),
                x2 = this._cellW * (Math.max(0, Math.min(this._cols - 1, lastCol)) + 1),
                y2 = this._cellH * (Math.max(0, Math.min(this._rows - 1, lastRow)) + 1)
                ;
        // Corners run (x1,y1), (x2,y1), (x2,y2), (x1,y2) and are written from offset 0; unlike
        // getRect, no padding inset is applied.
        float[] arr = new float[]{x1,y1, x2,y1, x2,y2, x1,y2};
        // A null material leaves the sprite's current material in place.
        if(this._material != null) sprite.setMaterial(this._material);
        sprite.getVertexArray("vTexCoord").update(arr, 0);
    }
}
