#!/usr/bin/env python3
"""Writes the placeholder images of the navigation part and their table.

The program draws its pictures from sprite sheets, /<name>.png, cut by the records of the sprite
table /1.bin (ImageLoader, ResourceTable). An image id is the byte offset of a record: a
little-endian 16-bit count (6) followed by x, y, width, height, sheet slot and transform. The
offsets are SpriteIndex's spriteOffset2..132; BaseIndex.nameSprites says which named id takes
which offset. This script gives each of those pictures a sheet and a size (SIZES below), packs the
cells on blank (transparent) sheets and writes the sheets, /1.bin and IMAGES.md.

Run from anywhere: python3 002_unnamed/tools/make_images.py
"""
import os
import re
import struct
import zlib

HERE = os.path.dirname(os.path.abspath(__file__))
SRC = os.path.join(HERE, "..", "src", "main", "java", "unnamed")
OUT = os.path.join(HERE, "..", "src", "main", "resources")

# Sheet names by slot, as ImageLoader lists them (compass is both 6 and 15).
SHEETS = ["ui_images", "turns", "transparent", "number", "andthen", "logo", "compass", "nav",
          "background", "local_image", "cursors", "smallturns", "title", "icon_homepage", "gps",
          "compass", "compass_arrow", "poi", "sky_night", "map_square", "grey_gps"]

# First name of each picture (as in BaseIndex.nameSprites): sheet, width, height.
SIZES = {
    "frameTopLeft": ("ui_images", 6, 6), "frameTop": ("ui_images", 6, 6),
    "frameTopRight": ("ui_images", 6, 6), "frameLeft": ("ui_images", 6, 6),
    "frameRight": ("ui_images", 6, 6), "frameBottomLeft": ("ui_images", 6, 6),
    "frameBottom": ("ui_images", 6, 6), "frameBottomRight": ("ui_images", 6, 6),
    "upArrow": ("ui_images", 12, 8), "downArrow": ("ui_images", 12, 8),
    "leftArrow": ("ui_images", 8, 12), "rightArrow": ("ui_images", 8, 12),
    "iconPrev": ("ui_images", 12, 12), "iconNext": ("ui_images", 12, 12),
    "bgTileId": ("ui_images", 8, 24), "bgTileFocusedId": ("ui_images", 8, 24),
    "selectedIconId": ("ui_images", 10, 10), "normalIconId": ("ui_images", 10, 10),
    "imgBadge": ("ui_images", 18, 18), "imgBarStart": ("ui_images", 8, 24),
    "imgBarTile": ("ui_images", 8, 24), "imgBarEnd": ("ui_images", 8, 24),
    "imgLeft": ("ui_images", 8, 30), "imgRight": ("ui_images", 10, 30),
    "cornerButton": ("ui_images", 24, 24), "imgDivider": ("ui_images", 240, 2),
    "imgHeader": ("ui_images", 240, 48), "imgFooter": ("ui_images", 240, 20),
    "popupIcon": ("ui_images", 240, 24), "barImageId": ("ui_images", 180, 10),
    "emptyBarImageId": ("ui_images", 180, 10), "infoIconId": ("ui_images", 160, 100),
    "tileImage": ("transparent", 16, 16),
    "titleBackgroundImage": ("title", 240, 30),
    "imageId": ("logo", 240, 266),
    "backgroundImage": ("background", 240, 266), "bg": ("background", 200, 120),
    "smallDot": ("number", 6, 20), "smallF": ("number", 12, 20), "smallK": ("number", 12, 20),
    "smallM": ("number", 12, 20), "smallMi": ("number", 20, 20),
    "largeDot": ("number", 8, 24), "largeF": ("number", 16, 24), "largeK": ("number", 16, 24),
    "largeM": ("number", 16, 24), "largeMi": ("number", 26, 24),
    "dialImageId": ("compass", 130, 130), "centerImageId": ("compass_arrow", 20, 20),
    "footerIconId": ("nav", 240, 59), "arrowImage": ("nav", 16, 16),
    "startImage": ("nav", 20, 20), "endImage": ("nav", 20, 20), "viaImage": ("nav", 20, 20),
    "cursorImageId": ("cursors", 24, 24), "cursorAltImageId": ("cursors", 24, 24),
    "backgroundId": ("cursors", 32, 32), "specialImageId": ("smallturns", 20, 20),
    "left": ("gps", 24, 24), "right": ("gps", 24, 24), "tile": ("gps", 24, 24),
    "leftAlt": ("grey_gps", 24, 24), "tileAlt": ("grey_gps", 24, 24),
}
for i in range(10):
    SIZES["primaryId%d" % i] = ("number", 12, 20)    # digits of image font 0 (20 high)
    SIZES["secondaryId%d" % i] = ("number", 16, 24)  # digits of image font 1
for n in ["iconA", "iconB", "iconC", "altIconA", "altIconB", "altIconC"]:
    SIZES[n] = ("local_image", 30, 30)
for n in ["iconBadge", "iconBest", "iconDown", "iconFlag", "iconLevel1", "iconLevel3"]:
    SIZES[n] = ("local_image", 20, 12)
for i in range(1, 7):
    SIZES["subMenuIcon%d" % i] = ("icon_homepage", 44, 44)
    SIZES["subMenuIconOff%d" % i] = ("icon_homepage", 44, 44)
for i in range(10):
    SIZES["markerIcon%d" % i] = ("poi", 16, 16)
for i in range(15):
    SIZES["labelIcon%d" % i] = ("poi", 20, 16)

SHEET_WIDTH = 240


def read_offsets():
    text = open(os.path.join(SRC, "SpriteIndex.java")).read()
    return dict((int(n), int(v)) for n, v in re.findall(r"spriteOffset(\d+) = (\d+);", text))


def read_names():
    text = open(os.path.join(SRC, "BaseIndex.java")).read()
    body = text[text.index("void nameSprites()"):]
    pictures = []
    for line in re.findall(r"^\s*([A-Za-z0-9_ =]+) = spriteOffset(\d+);", body, re.M):
        pictures.append((line[0].split(" = "), int(line[1])))
    return pictures


def png(width, height):
    """A fully transparent RGBA image."""
    def chunk(kind, data):
        return (struct.pack(">I", len(data)) + kind + data
                + struct.pack(">I", zlib.crc32(kind + data) & 0xFFFFFFFF))
    rows = b"".join(b"\0" + b"\0" * (4 * width) for _ in range(height))
    return (b"\x89PNG\r\n\x1a\n"
            + chunk(b"IHDR", struct.pack(">IIBBBBB", width, height, 8, 6, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows, 9)) + chunk(b"IEND", b""))


def main():
    if not os.path.isdir(OUT):
        os.makedirs(OUT)
    offsets = read_offsets()
    pictures = read_names()
    cells = {}       # sheet -> list of (names, n, w, h)
    for names, n in pictures:
        sheet, w, h = SIZES[names[0]]
        cells.setdefault(sheet, []).append((names, n, w, h))
    records = {}     # n -> (x, y, w, h, slot)
    sheet_size = {}
    for sheet in SHEETS:
        if sheet in sheet_size:
            continue
        x = y = shelf = 0
        width = 8
        for names, n, w, h in cells.get(sheet, []):
            if x + w > max(SHEET_WIDTH, w):
                x, y, shelf = 0, y + shelf, 0
            records[n] = (x, y, w, h, SHEETS.index(sheet))
            x += w
            shelf = max(shelf, h)
            width = max(width, x)
        sheet_size[sheet] = (width, max(8, y + shelf))
        with open(os.path.join(OUT, sheet + ".png"), "wb") as f:
            f.write(png(*sheet_size[sheet]))
    table = bytearray(max(offsets.values()) + 14)
    for n, offset in offsets.items():
        # An offset no name takes still gets a record: a 16x16 cell at the top left of ui_images.
        x, y, w, h, slot = records.get(n, (0, 0, 16, 16, 0))
        struct.pack_into("<7h", table, offset, 6, x, y, w, h, slot, 0)
    with open(os.path.join(OUT, "1.bin"), "wb") as f:
        f.write(bytes(table))
    write_table(pictures, offsets, records, sheet_size)


def write_table(pictures, offsets, records, sheet_size):
    lines = ["# Placeholder images of the navigation part",
             "",
             "Written by `make_images.py` (run it again after changing BaseIndex.nameSprites or its",
             "SIZES). The code does not say what each picture shows, so every sheet is blank",
             "(transparent) and each named image id (BaseIndex) gets a cell of a size that fits its use.",
             "An id is the byte offset of its record in `/1.bin`; numbered names in one row take",
             "consecutive offsets.",
             "",
             "| offsets | image ids (BaseIndex) | sheet | size |",
             "|---|---|---|---|"]
    rows = []
    for names, n in pictures:
        x, y, w, h, slot = records[n]
        key = (SHEETS[slot], w, h, re.sub(r"\d+$", "#", names[0]))
        if rows and rows[-1][0] == key and len(names) == 1 and re.search(r"\d$", names[0]):
            rows[-1][2].append(names[0])
            rows[-1][3] = offsets[n]
        else:
            rows.append([key, offsets[n], list(names), offsets[n]])
    for key, first, names, last in rows:
        if first == last:
            ids = " = ".join(names)  # one picture under several names
        elif len(names) < 3:
            ids = ", ".join(names)
        else:
            ids = "%s .. %s (%d ids)" % (names[0], names[-1], len(names))
        span = str(first) if first == last else "%d-%d" % (first, last)
        lines.append("| %s | %s | %s | %dx%d |" % (span, ids, key[0], key[1], key[2]))
    lines += ["",
              "Sheets (blank): " + ", ".join("%s %dx%d" % (s, w, h) for s, (w, h) in sheet_size.items()) + ".",
              ""]
    with open(os.path.join(HERE, "IMAGES.md"), "w") as f:
        f.write("\n".join(lines))


if __name__ == "__main__":
    main()
