#!/usr/bin/env python3
# Writes the placeholder data packs of the scr854 game into src/main/assets/scr854/ and reads
# every pack back with the same rules as the game's readers (GameLoop.loadResource/readObject/
# readSection/loadUtf8Table, SpriteSheetRenderer.loadImage, GameScreen.4 loadTrack7, GameScreen.5
# readSpriteData, GameScreen.25 loadSections, GameScreen.17 page records). Nothing here comes from
# the original data: solid colours, "TEXT n" strings, a straight track, a silent sound.
# The fonts of /3 and the words on sprites[40]'s buttons are DejaVu Sans (fonts-dejavu-core),
# rasterised by Debian's python3-pil.
# Run from anywhere: python3 tools/make_packs.py
import colorsys, math, os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'assets', 'scr854')
LANGUAGES = ['EN', 'FR', 'DE', 'SP', 'IT', 'BR']   # GameScreen.2 languageCodes
STRING_COUNT = 462   # highest id read: selectedLevel + 436 with selectedLevel up to 25 (GameScreen.16:1147)


# ---- container: s16 N, s16 blocks=1, s16 first=0, (N+1) u32 absolute offsets, sections ----
def pack(sections):
    pos = 6 + 4 * (len(sections) + 1)
    offsets = []
    for s in sections:
        offsets.append(pos)
        pos += len(s)
    offsets.append(pos)
    return struct.pack('<hhh', len(sections), 1, 0) + struct.pack('<%dI' % len(offsets), *offsets) + b''.join(sections)


def stored(payload, flag=0):
    # first byte of a section: below 127 = stored, and its value is GameLoop.lastByte
    return bytes([flag]) + payload


# ---- strings ----
NAMES = {6: 'Yes', 7: 'No', 9: 'Language', 38: 'Exit the game?', 12: 'English', 13: 'French', 14: 'German', 15: 'Spanish',
         16: 'Italian', 17: 'Portuguese', 33: 'Loading', 35: 'Press a key', 41: 'New game', 42: 'Play',
         43: 'More games', 46: 'Options', 47: 'Help', 49: 'About', 50: 'Sound?', 66: 'Continue',
         69: 'Continue game', 76: 'Tracks', 190: 'Locked', 80: 'Music', 81: 'Sound effects', 83: 'Reset game', 87: 'On', 88: 'Off',
         89: 'On', 90: 'Off', 203: 'Sound', 390: 'Hint X button', 391: 'Hint Z button', 394: 'Hint text',
         395: 'Hint space', 396: 'Hint boost', 397: 'Hint coin', 398: 'Hint coin 2', 399: 'Hint power-up',
         400: 'Hint power-up 2', 401: 'Hint store', 402: 'Hint store 2', 300: 'Race hint'}
NAMES.update({55 + i: 'Loading hint %d' % (i + 1) for i in range(9)})
NAMES.update({104 + i: 'Help page %d' % (i + 1) for i in range(8)})
NAMES.update({126 + i: 'Area %d' % (i + 1) for i in range(5)})
NAMES.update({138 + i: 'Info page %d' % (i + 1) for i in range(7)})
NAMES.update({185 + i: 'Track %d' % (i + 1) for i in range(5)})
NAMES.update({413 + i: 'Car %d' % (i + 1) for i in range(13)})
NAMES.update({436 + i: 'Track info %d' % (i + 1) for i in range(26)})
NAMES[63] = 'Reset the game?'   # after the loading hints (55..63), which would overwrite it


def strings(texts):
    data = [t.encode('utf-8') for t in texts]
    ends, end = [], 0
    for d in data:
        end += len(d)
        ends.append(end)
    return struct.pack('<%di' % (len(ends) + 1), len(ends), *ends) + b''.join(data)


# ---- sprites (SpriteSheetRenderer.loadImage) ----
# image data present, 16-bit module sizes, 16-bit fmodule offsets and frame rects
FLAGS = 0x01000000 | 0x10 | 0x400


def palette(hue, sat, val, colours, shift):
    out = [0]   # index 0 transparent, never used by a module
    for k in range(colours):
        v = val * (0.45 + 0.55 * ((k * 3) % 8) / 7)
        r, g, b = colorsys.hsv_to_rgb((hue + shift + 0.03 * k) % 1.0, sat, v)
        out.append(0xFF000000 | int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255))
    return out


def sheet(sizes, fmods, frames, aframes, anims, pals, runs=None):
    """sizes: (w, h) per image module, None for the point module; fmods: (module, x, y);
    frames: (first fmodule, count, rect); aframes: frame ids, time 1; anims: (first aframe, count);
    pals: colour lists. Pixels: RLE 0x27F1, every image module one solid run of colour k + 1,
    or the module's runs[k] when given."""
    out = bytearray(b'\xdf\x03') + struct.pack('<Ih', FLAGS, len(sizes))
    for s in sizes:
        out += struct.pack('<BHH', 0, *s) if s else struct.pack('<BHH', 253, 1, 1)
    out += struct.pack('<h', len(fmods))
    for m, x, y in fmods:
        out += struct.pack('<BhhB', m, x, y, 0)
    out += struct.pack('<h', len(frames))
    for first, count, _ in frames:
        out += struct.pack('<Bh', count, first)
    for _, _, rect in frames:
        out += struct.pack('<4h', *rect)
    out += struct.pack('<h', len(aframes))
    for f in aframes:
        out += struct.pack('<BBbbB', f, 1, 0, 0, 0)
    out += struct.pack('<h', len(anims))
    for first, count in anims:
        out += struct.pack('<Bh', count, first)
    out += struct.pack('<HBB', 0x8888, len(pals), len(pals[0]))
    for p in pals:
        out += struct.pack('<%dI' % len(p), *p)
    out += struct.pack('<H', 0x27F1)
    for k, s in enumerate(sizes):
        data = runs[k] if runs else b''
        if s and not runs:
            n = s[0] * s[1]
            while n:
                data += bytes([128 + min(n, 127), k + 1])
                n -= min(n, 127)
        out += struct.pack('<h', len(data)) + data
    return bytes(out)


FAMILIES = {'title': (0.80, 0.6, 1.0), 'ui': (0.62, 0.7, 1.0), 'hud': (0.08, 0.9, 1.0),
            'car': (0.00, 0.9, 1.0), 'fx': (0.15, 0.9, 1.0), 'portrait': (0.50, 0.6, 0.9),
            'shadow': (0.00, 0.0, 0.3), 'boss': (0.90, 0.8, 0.9), 'scenery': (0.33, 0.8, 0.8),
            'map': (0.00, 0.0, 0.7)}


def sprite(w=32, h=32, family='ui', frames=64, anims=32, kinds=8, points=0, pals=2, ox=0, oy=0):
    """kinds solid modules of w x h at (ox, oy); frame f shows module f % kinds, then `points`
    point modules at (12 i, 0) (collectGlyphOffsets); anim a plays frame a once."""
    sizes = [(w, h)] * kinds + ([None] if points else [])
    fmods = []
    for k in range(kinds):
        fmods += [(k, ox, oy)] + [(kinds, 12 * i, 0) for i in range(points)]
    fr = [((f % kinds) * (1 + points), 1 + points, (ox, oy, w, h)) for f in range(frames)]
    hue, sat, val = FAMILIES[family]
    colours = [palette(hue, sat, val, kinds, p / max(pals, 2)) for p in range(pals)]
    return sheet(sizes, fmods, fr, [a % frames for a in range(anims)], [(a, 1) for a in range(anims)], colours)


DEJAVU = '/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf'   # Debian's fonts-dejavu-core
BUCKETS = 128   # glyph map: one bucket per ASCII code, so no collision lists


def font_chars(text):
    """The printable characters of the strings, and those the code joins to them (counters, money, percent)."""
    return sorted(set(''.join(text) + '0123456789+-/%$.,:') - {' '})


def glyph_map(chars):
    """/3 section 0, the short[] loadTables reads: bucket count, then (key, frame) per bucket. The
    space is frame 1, chars[i] frame 2 + i; an empty bucket's key 0 never matches, so a character
    outside the map gets frame 1 too."""
    table = [0, 1] * BUCKETS
    for key, frame in [(32, 1)] + [(ord(c), 2 + i) for i, c in enumerate(chars)]:
        table[2 * key:2 * key + 2] = [key, frame]
    return struct.pack('<BH%dh' % (1 + 2 * BUCKETS), 0x19, 1 + 2 * BUCKETS, BUCKETS, *table)


def font(h, chars):
    """DejaVu Sans rasterised by Debian's python3-pil, at the largest size whose ink fits h rows.
    Frame 0: points for the top, height and line gap (loadTables); frame 1: the space, an advance
    point only; frame 2 + i: the advance point, then chars[i]'s 1-bit glyph (index 0 transparent).
    Three palettes: white, yellow, cyan (setPalette 0..2)."""
    from PIL import Image, ImageDraw, ImageFont
    size = h
    while True:
        face = ImageFont.truetype(DEJAVU, size)
        boxes = [face.getbbox(c, anchor='ls') for c in chars]
        base = -min(b[1] for b in boxes)
        if base + max(b[3] for b in boxes) <= h:
            break
        size -= 1
    line = h + 2
    sizes, runs = [None], [b'']
    fmods = [(0, 0, 0), (0, 0, line), (0, 0, line + 2), (0, round(face.getlength(' ')), line)]
    frames = [(0, 3, (0, 0, 1, line)), (3, 1, (0, 0, fmods[3][1], line))]
    for c in chars:
        adv = round(face.getlength(c))
        img = Image.new('L', (adv + 8, h))
        draw = ImageDraw.Draw(img)
        draw.fontmode = '1'
        draw.text((4, base), c, 255, face, anchor='ls')
        x0, y0, x1, y1 = img.getbbox()
        ink = [int(v > 127) for v in img.crop((x0, y0, x1, y1)).getdata()]
        data = rle(ink)
        frames.append((len(fmods), 2, (0, 0, adv, h)))
        fmods += [(0, adv, line), (len(sizes), x0 - 4, y0)]
        sizes.append((x1 - x0, y1 - y0))
        runs.append(data)
    pals = [[0, c] for c in (0xFFFFFFFF, 0xFFFFFF40, 0xFF40FFFF)]
    return sheet(sizes, fmods, frames, [1], [(0, 1)], pals, runs)


# sprites[40]'s buttons, as drawWithHit draws them: (normal, pressed) frames, the word, and the part
# of the 64 x 32 frame left on the screen where the game draws it (the word is centred there); the
# cutscenes' skip key (834, 460) keeps only 20 x 20 on the screen, room for a sign, not a word
BUTTONS = {(0, 1): ('Back',), (24, 25): ('Back',), (2, 3): ('OK', 40), (10, 11): ('Buy', 40),
           (8, 9): ('Buy', 35), (4, 5): ('Exit',), (6, 7): ('Help',), (37, 38): ('Pause',),
           (32, 34): ('Nitro',), (30, 31): ('Brake',), (28, 29): ('U-turn',), (35, 36): ('OK',),
           (26, 27): ('\u00bb', 20, 20), (16, 17): ('\u25b2',), (22, 23): ('\u25b2',),
           (12, 13): ('\u25bc',), (20, 21): ('\u25bc',), (14, 15): ('\u25c0',), (18, 19): ('\u25b6',)}


def rle(pixels):
    data, i = b'', 0
    while i < len(pixels):
        n = 1
        while i + n < len(pixels) and n < 127 and pixels[i + n] == pixels[i]:
            n += 1
        data += bytes([128 + n, pixels[i]])
        i += n
    return data


def buttons(w=64, h=32, kinds=8, frames=64, anims=32):
    """sprites[40] as sprite(w, h) makes it, but a button's frames each get their own module: the
    frame's solid colour with the word on it in white or black, whichever stands out more."""
    from PIL import Image, ImageDraw, ImageFont
    hue, sat, val = FAMILIES['ui']
    pals = [palette(hue, sat, val, kinds, p / 2) + [0xFFFFFFFF, 0xFF000000] for p in range(2)]
    sizes, runs, module = [(w, h)] * kinds, [rle([k + 1] * w * h) for k in range(kinds)], {}
    for pair, (word, *box) in BUTTONS.items():
        bw, bh = box + [w, h][len(box):]
        size = 16
        while size > 6:
            face = ImageFont.truetype(DEJAVU, size)
            x0, y0, x1, y1 = face.getbbox(word)
            if x1 - x0 <= bw - 4 and y1 - y0 <= bh - 4:
                break
            size -= 1
        for f in pair:
            k = f % kinds
            luma = sum(c * (pals[0][k + 1] >> s & 255) for c, s in ((0.3, 16), (0.59, 8), (0.11, 0)))
            img = Image.new('P', (w, h), k + 1)
            draw = ImageDraw.Draw(img)
            draw.fontmode = '1'
            draw.text((bw / 2, bh / 2), word, kinds + 1 + (luma > 118), face, anchor='mm')
            module[f] = len(sizes)
            sizes.append((w, h))
            runs.append(rle(list(img.getdata())))
    fmods = [(m, 0, 0) for m in range(len(sizes))]
    fr = [(module.get(f, f % kinds), 1, (0, 0, w, h)) for f in range(frames)]
    return sheet(sizes, fmods, fr, [a % frames for a in range(anims)], [(a, 1) for a in range(anims)], pals, runs)


# ---- /20: 54 sprite sheets (GameScreen.17:138 sprites[54]); sizes and anchors are placeholders ----
def sheets20():
    spec = {0: dict(w=320, h=160, family='title', kinds=2, ox=-160, oy=-80),
            1: dict(w=400, h=100, family='title', kinds=2, ox=-200, oy=20),
            2: dict(w=300, h=40, family='title', kinds=2, ox=-150, oy=380),
            9: dict(w=48, h=24, family='fx', ox=-24, oy=-12, frames=80),   # the minimap's player arrow is frame 76 (GameScreen scanWall)
            10: dict(w=64, h=16, family='shadow', ox=-32, oy=-8),
            27: dict(w=8, h=8, family='hud', ox=-4, oy=-4, frames=88),   # frames up to 73 (GameScreen.19:550); a far rival's marker is 77 + rank - 1 (Racer.render)
            29: dict(w=200, h=60, family='fx', ox=-100, oy=-30),
            37: dict(w=240, h=32), 38: dict(w=64, h=32), 39: dict(w=400, h=24),
            41: dict(family='hud'), 42: dict(w=24, h=32, family='hud'),
            43: dict(family='hud', points=4), 44: dict(w=20, h=28, family='hud', points=4),
            45: dict(w=12, h=20, family='hud', points=4)}
    for i in (3, 4, 5, 6, 7, 8, 30, 31, 33):
        spec[i] = dict(w=64, h=64, family='portrait')
    for i in (11, 12, 13, 46, 47, 53):
        spec[i] = dict(w=16, h=16, family='fx', ox=-8, oy=-8)
    for i in range(15, 26):   # car sheets: frameTable palettes up to 11 (GameScreen.2), frames < 18
        spec[i] = dict(w=64, h=40, family='car', frames=24, pals=12, points=16, ox=-32, oy=-40)
    for i in range(48, 53):   # entryTable column 9
        spec[i] = dict(w=64, h=64, family='boss', ox=-32, oy=-64)
    return [buttons() if i == 40 else rows() if i == 37 else sprite(**spec.get(i, {})) for i in range(54)]


def rows(w=240, h=32):
    """sprites[37]: the menus' rows, as sprite(w, h) draws them, but frame 7 (a locked track; also 15, 23, ...) and
    animation 2 (the mark screen 16 plays on a new track's row, GameScreen drawItems) draw a 24 x 24 mark at the row's
    right end: a whole row drawn over the list hid the tracks' names."""
    hue, sat, val = FAMILIES['ui']
    fr = [(f % 8, 1, (w - 28, 4, 24, 24) if f % 8 == 7 else (0, 0, w, h)) for f in range(64)]
    return sheet([(w, h)] * 7 + [(24, 24)], [(k, 0, 0) for k in range(7)] + [(7, w - 28, 4)], fr, [7 if a == 2 else a for a in range(32)],
                 [(a, 1) for a in range(32)], [palette(hue, sat, val, 8, p / 2) for p in range(2)])


# ---- /19 road network, big-endian (GameScreen.4 loadTrack7) ----
MODELS = 64


def track(pieces=60):
    head = bytearray(62)
    for at, rgb in ((4, (100, 150, 255)), (7, (60, 110, 220)), (13, (40, 160, 40)), (16, (30, 130, 30)),
                    (30, (110, 110, 110)), (33, (90, 90, 90)), (45, (240, 240, 240)), (48, (200, 40, 40)),
                    (54, (20, 20, 60))):
        head[at:at + 3] = bytes(rgb)
    head[39:41] = struct.pack('>h', 300)   # roadHalfWidth
    head[19:23] = struct.pack('>hh', 8000, 20000)   # fogStart, fogEnd (renderScene divides by their difference)
    head[51], head[53] = 4, 7              # laneCount (must not be 0), laneMask: lanes 1-3 one way, lane 0 oncoming (bit 3)
    head[2], head[3] = 1, 1                # background scroll divisors (must not be 0)
    head[60:62] = struct.pack('>h', MODELS)   # zoneCount: the road models (zoneEvents), drawn by fixed ids up to 57
    out = head + bytes(6) * MODELS         # each empty: no points, no parts, so no "/23" sprite is flagged
    # verge A, kerb A, verge B, kerb B (stripe pairs); the road itself takes header colours 30 and 33
    tile_colours = [(40, 160, 40), (30, 130, 30), (200, 40, 40), (240, 240, 240),
                    (40, 160, 40), (30, 130, 30), (200, 40, 40), (240, 240, 240)]
    # 1 tile: kerb widths left and right (the strips beside the road), type 0, colours, 5 bytes;
    # flags bit 0 would make it a gap the car falls through (isPassable2), so 0: solid road
    out += struct.pack('>hhhb', 1, 100, 100, 0) + b''.join(bytes(c) for c in tile_colours) + bytes([0, 0, 0, 0, 0])
    # section 0 is the circuit
    lengths = [pieces]
    out += struct.pack('>h', len(lengths)) + bytes(lengths)
    for n in lengths:   # kind (end node) 0, variant 0, theme, mode; straight flat pieces, no lists, road on tile 0 (0x40)
        out += bytes(4) + bytes(2 * n) + bytes(n) + bytes([0x40] * n)
    out += struct.pack('>hBBBBh', 1, 0, 255, 0, 255, 0) + bytes(40) + bytes(40)   # node 0: west and east edge 0 (drawCell indexes the east exit as an edge)
    return bytes(out)                      # 1 node: no node pairs


# ---- /21 minimap: PNG (loadLevel, traceCircuit) and its picture sprite ----
# The map (screen 42) is a picture at least the screen's width; the loop (one edge, under 600 points) lies in its middle.
MAP_W, MAP_H = 860, 420


def minimap_png(x0=330, y0=150, x1=519, y1=249):
    px = [[(255, 255, 255)] * MAP_W for _ in range(MAP_H)]
    for x in range(x0, x1 + 1):
        px[y0][x] = px[y1][x] = (255, 0, 0)
    for y in range(y0, y1 + 1):
        px[y][x0] = px[y][x1] = (255, 0, 0)
    px[y0][(x0 + x1) // 2] = (0, 0, 255)   # node 0 in the middle of the top side
    raw = b''.join(b'\x00' + b''.join(bytes(p) for p in row) for row in px)

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', MAP_W, MAP_H, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))


def map_picture(parts=2):
    """The map's picture (screen 42; the race's minimap shows a window of it): the sprite loader takes at most
    200000 pixels a module, so frame 0 puts `parts` modules of one colour side by side; the game reads its size by getRectX/Y(0)."""
    w = MAP_W // parts
    hue, sat, val = FAMILIES['map']
    return sheet([(w, MAP_H)] * parts, [(k, k * w, 0) for k in range(parts)], [(0, parts, (MAP_W, MAP_H, MAP_W, MAP_H))],
                 [0], [(0, 1)], [palette(hue, sat, val, 1, 0)], [rle([1] * w * MAP_H)] * parts)


# ---- /1: sine table, a spare object, car upgrades, area level tables ----
def sine_table():
    vals = [round(4096 * math.cos(a * math.pi / 1024)) for a in range(513)]
    return struct.pack('<BH', 0x1A, 513) + struct.pack('<513h', *vals)   # int[] of s16, wide count


def upgrades(cars=13, levels=4):
    rec = struct.pack('<B', levels) + b''.join(struct.pack('<9h', 1, 1, 500 * (n + 1), 1, 1, 1, 1, 1, 1) for n in range(levels))
    return rec * cars


def level(free):
    """A level record; free: the free ride (mode 1, level 0, where resetStage returns): no hint, no time limit,
    rivals or checkpoints, its finish track 255 (none), so nothing ends it; else the race."""
    lvl = struct.pack('<HB', 0, 0) if free else struct.pack('<HBH', 0, 1, 300)   # id, the pre-race hint texts (screen 71)
    lvl += bytes(2)                                         # two empty index tables
    # time limit (cellData, s: 90 lets a driven car finish its two laps, one held back runs out), two u16, mode
    # (itemCosts), five u8; the last is the race limit: finish in any place of the four
    lvl += struct.pack('<HHHB', 0 if free else 90, 0, 0, 1 if free else 0) + bytes(4) + bytes([4])
    # exits: track 0 cell 40, then the finish (groupA/B) at cell 55; 8 u8: start facing 0 (the only one the single
    # node's loop allows, Racer.setDirection; it runs the cells down, and trackPos up), two laps, start track 0 and
    # cell 50 (the grid fills cells 51-53, trackPos 6-8, from the lap's start; the free ride starts at cell 20,
    # where the map shows it); u16; flags
    lvl += (bytes([0, 0]) if free else bytes([1, 0, 1, 40])) + bytes([0, 0, 0, 0, 2, 0, 20 if free else 50, 0])
    lvl += bytes([255, 0] if free else [0, 55]) + bytes(2) + bytes(1)
    lvl += struct.pack('<3H', 3, 0, 0)                      # checkpointTimes[0] is the lap count (GameScreen.9:365)
    # 3 rivals, the forced car (model 0: none; a career slot reads it), rival pairs (model, palette; initRace draws
    # one); rival, player health (baseSpeed; the free ride's crashes take it to the red border, 50 and below); 2
    # signed lists, the route (carTable: the turn at each junction, 0 = straight on west; ranking needs it); 5 lists; 4 u8
    lvl += bytes([0 if free else 3]) + bytes([2, 0, 0]) + bytes([2, 0, 0]) + bytes([50, 60]) + bytes([0, 0, 2, 0, 0]) + bytes(5) + bytes(4)
    return lvl + bytes([0, 0, 4, 0, 0]) + bytes(2) + struct.pack('<H', 0)   # tileFlags, list, carCount (traffic), 2 lists; 2 s8; u16 list


def layer(label, rows, kind, prize, tiles, level):
    """A layer (a unit on the map): area name id (labelIds -> entryTable[f][6]), 2 empty lists, 2 empty index
    tables, rowCounts (the unit's picture), unlockFlags (kind), byteIndexList (the win's prize), tileData,
    byteTableB = [level], 2 s8."""
    return (struct.pack('<H', label) + bytes(4) + bytes([rows, kind]) + struct.pack('<H', prize)
            + bytes([len(tiles)]) + bytes(tiles) + bytes([1, level]) + bytes(2))


def level_table(area):
    # level 0 the free ride (resetStage returns to it), level 1 the race. Layers (units of the map): 0 the career race
    # (kind 1: its win advances nextStage/eventIndex, pays enough for the next event's car, and its tileData 1 opens
    # the free ride: difficulty 1, the pause list's item 11), 1 a race of the map (kind 2; after it the free ride goes
    # on), 2 the way to area 1, or from it to area 0 (kind 3; rowCounts 12..16 pick the map's slide pair)
    layers = [layer(126 + area, 0, 1, 45000, [1], 1), layer(126 + area, 2, 2, 5000, [], 1),
              layer(127 if area != 1 else 126, 12, 3, 0, [], 0)]
    body = b'\x02' + level(True) + level(False) + bytes([len(layers)]) + b''.join(layers) + b'\x00' + b'\x00'   # 0 skipped groups, 0 paths
    # 3 variants: head = carModels (spriteTable rows; entry 0 is not loaded), tail = the units (backupBuffer). The
    # events' variants (1 and 2, baseMode) add no stage of their own, so every area and variant lists its units in
    # the same order: the map keeps the list it opened with when it moves to another area (handleInput), and 38
    # loads the unit at the same place in the new one. Stage 1 (nextStage) is the career race.
    tails = [bytes([0, 0, 1, 2]), b'', b'']
    return body + b'\x03' + b''.join(struct.pack('<Hb2B', v, 2, 0, 0) + bytes([len(t)]) + t for v, t in enumerate(tails))


# ---- /18 car records (readSpriteData, 80 bytes) ----
def car(n):
    gears = [40, 80, 120, 160, 200 + 10 * n]   # km/h at the top of each gear; the last is the top speed (Racer steering divides by it)
    return (bytes([0, 0, 100, 10]) + struct.pack('<5H', 40, 256, 100, 180 + 10 * n, 240 + 10 * n)
            + struct.pack('<B5H', 5, *gears) + struct.pack('<B5H', 5, *[4000] * 5)   # gear speeds; per-gear times (ms * 2)
            + bytes([50] * 14) + bytes([50, 40])
            + struct.pack('<14H', 10, 6, 10, 10, 40, 10, 40, 60, 10, 10, 50, 10, 10, 10))   # handling 14..27: turn rates ([15] x 100 / 60 per step: 6 steers from a press), max steer, grip


def wav(samples=80):
    return (b'RIFF' + struct.pack('<I', 36 + samples) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', samples) + b'\x80' * samples)


def page(n):
    # type 0 translucent backdrop (ARGB in v4..v7), then 3 type-4 menu item positions (GameScreen.17:228).
    # Up/down scroll a list by up to its length minus the page's positions, which must not go below 0:
    # the main menu has 4 items. Page 0 has none: the language menu draws it before its list is set.
    # The confirm dialogs' pages (0: exit and reset, GameScreen drawLayer; 6: the pause's, screens
    # 46 and 90) add a type-3 heading (the question, y 180) and a type-6 record, which draws the Yes
    # soft key (-6) at the bottom right beside the No key (-7) at the bottom left. Page 6 has no items, nor has
    # page 9 (the loss menu, 54, answered by its soft keys).
    recs = struct.pack('<b8h', 8, 0, 0, 0, 1, 192, 16, 32, 48 + 8 * n)
    if n in (0, 6):
        recs += struct.pack('<b6h', 6, 3, 40, 180, 1, 0, 0) + struct.pack('<b5h', 5, 6, 0, 0, 0, 0)
    return recs + b''.join(struct.pack('<b3h', 3, 4, 300, 150 + 100 * i) for i in range(3 if n not in (0, 6, 9) else 0))


def build():
    text = [NAMES.get(i, 'TEXT %d' % i) for i in range(STRING_COUNT)]
    packs = {
        '0': bytes([1, 11]) + b'audio/x-wav',   # raw list for loadUtf8Table; index = sound section flag
        '1': pack([stored(sine_table()), stored(b'\x00\x00'), stored(upgrades())] + [stored(level_table(f)) for f in range(5)]),
        '2': pack([stored(page(n)) for n in range(16)]),
        '3': pack([stored(glyph_map(font_chars(text)))] + [stored(font(h, font_chars(text))) for h in (12, 12, 16)]),
        '18': pack([stored(car(n)) for n in range(11)]),
        '19': pack([stored(track())] * 5),
        '20': pack([stored(s) for s in sheets20()]),
        '21': pack([stored(map_picture()) if n % 2 == 0
                    else stored(minimap_png()) for n in range(10)]),
        '22': pack([stored(wav())] * 29),
        '23': pack([stored(sprite(16, 24, 'scenery', frames=2, anims=2, kinds=2, pals=1, ox=-8, oy=-24))] * 242),
    }
    for code in LANGUAGES:
        packs[code] = pack([stored(strings(text))] * 3)
    return packs


# ---------------- readers: the game's rules, used to check what was written ----------------
def read_pack(data):
    n, blocks, first = struct.unpack_from('<hhh', data)
    assert blocks == 1 and first == 0
    offs = struct.unpack_from('<%dI' % (n + 1), data, 6)
    assert offs[0] == 6 + 4 * (n + 1) and offs[-1] == len(data) and list(offs) == sorted(offs)
    secs = [data[offs[i]:offs[i + 1]] for i in range(n)]
    assert all(s and s[0] < 127 for s in secs), 'every section present and stored'
    return [s[1:] for s in secs]


def read_strings(p):
    n = struct.unpack_from('<i', p)[0]
    ends = struct.unpack_from('<%di' % n, p, 4)
    data, start, out = p[4 + 4 * n:], 0, []
    assert len(data) == ends[-1]
    for e in ends:
        s = data[start:e].decode('ascii')
        assert s and '\\' not in s
        out.append(s)
        start = e
    return out


def read_sprite(d):
    flags, modules = struct.unpack_from('<Ih', d, 2)
    assert flags == FLAGS
    pos, kinds, sizes = 8, [], []
    for _ in range(modules):
        kinds.append(d[pos])
        sizes.append(struct.unpack_from('<HH', d, pos + 1))
        pos += 5
    nf = struct.unpack_from('<h', d, pos)[0]
    fm = [struct.unpack_from('<BhhB', d, pos + 2 + 6 * i) for i in range(nf)]
    pos += 2 + 6 * nf
    frames = struct.unpack_from('<h', d, pos)[0]
    heads = [struct.unpack_from('<Bh', d, pos + 2 + 3 * i) for i in range(frames)]
    pos += 2 + 3 * frames
    rects = [struct.unpack_from('<4h', d, pos + 8 * i) for i in range(frames)]
    pos += 8 * frames
    na = struct.unpack_from('<h', d, pos)[0]
    aframes = [struct.unpack_from('<BBbbB', d, pos + 2 + 5 * i) for i in range(na)]
    pos += 2 + 5 * na
    anims = struct.unpack_from('<h', d, pos)[0]
    pos += 2 + 3 * anims
    fmt, npal, ncol = struct.unpack_from('<HBB', d, pos)
    assert fmt == 0x8888 and 0 < npal <= 15   # buildPalette appends one palette to at most 16
    pos += 4 + 4 * npal * ncol + 2
    for k in range(modules):
        length = struct.unpack_from('<h', d, pos)[0]
        runs, pixels = d[pos + 2:pos + 2 + length], 0
        for i in range(0, length, 2):
            assert runs[i] > 128 and 0 <= runs[i + 1] < ncol
            pixels += runs[i] - 128
        assert pixels == (sizes[k][0] * sizes[k][1] if kinds[k] == 0 else 0)
        pos += 2 + length
    assert pos == len(d) and all(m < modules for m, *_ in fm)
    assert all(0 <= f < frames and t >= 1 for f, t, *_ in aframes)
    assert all(r[2] > 0 and r[3] > 0 and first + c <= nf for (c, first), r in zip(heads, rects))
    points = [sum(kinds[fm[first + i][0]] == 253 for i in range(c)) for c, first in heads]
    return dict(frames=frames, anims=anims, palettes=npal, points=points, fmods=fm, heads=heads)


def read_track(d):
    assert d[51] != 0 and struct.unpack_from('>h', d, 60)[0] == MODELS and d[62:62 + 6 * MODELS] == bytes(6 * MODELS)
    pos = 62 + 6 * MODELS
    tiles = struct.unpack_from('>h', d, pos)[0]
    pos += 2 + 34 * tiles
    sections = struct.unpack_from('>h', d, pos)[0]
    counts = list(d[pos + 2:pos + 2 + sections])
    pos += 2 + sections
    for c in counts:
        pos += 4 + 2 * c
        for _ in range(c):
            pos += 1 + 2 * ((d[pos] >> 4) + (d[pos] & 15))
        pos += c
    nodes = struct.unpack_from('>h', d, pos)[0]
    exits = [tuple(d[pos + 2:pos + 6])]
    pos += 2 + nodes * (6 + 40 + 40)   # node slot counts are all 0 here
    assert nodes == 1 and pos == len(d)
    return exits


def read_levels(d):
    """GameScreen.25 loadSections; no skipped groups or paths here."""
    pos = 0

    def u8():
        nonlocal pos
        pos += 1
        return d[pos - 1]

    def skip(n):
        nonlocal pos
        pos += n
    for _ in range(u8()):
        skip(2)
        for _ in range(3):
            skip(2 * u8())          # list, then two index tables
        skip(12)
        skip(u8())
        skip(u8())
        skip(20)
        skip(u8())
        skip(u8())
        skip(2)
        for _ in range(8):
            skip(u8())              # two signed lists, the car list, five lists
        skip(5)
        skip(u8())
        skip(1)
        skip(u8())
        skip(2 * u8())
        skip(2)
        skip(2 + 2 * struct.unpack_from('<H', d, pos)[0])
    layers = u8()
    for _ in range(layers):
        skip(2 + 4 + 2 + 2)
        skip(u8())
        assert u8() == 1 and u8() < 2   # byteTableB = [level]
        skip(2)
    assert (u8(), u8()) == (0, 0)
    variants, tails = u8(), []
    for _ in range(variants):
        skip(2)
        skip(u8())
        tails.append(u8())
        skip(tails[-1])
    assert pos == len(d) and variants >= 3 and tails[0] == 4 and layers == 3   # baseMode is 0..2


def trace_minimap(png, exits):
    """GameScreen.24 traceCircuit on the decoded PNG: returns the traced length of edge 0."""
    w, h = struct.unpack_from('>II', png, 16)
    raw = zlib.decompress(png[png.index(b'IDAT') + 4:png.index(b'IEND') - 8])
    px = [raw[y * (3 * w + 1) + 1 + 3 * x:y * (3 * w + 1) + 4 + 3 * x] for y in range(h) for x in range(w)]
    px = [0xFF000000 | p[0] << 16 | p[1] << 8 | p[2] for p in px]
    start = px.index(0xFF0000FF)
    steps = [(-1, 0), (-1, -1), (0, -1), (1, -1), (1, 0), (1, 1), (0, 1), (-1, 1)]
    cx, cy, heading = start % w, start // w, exits[0].index(0) * 2
    for step in range(600):
        d0, count, best = (heading - 1, 3, -2) if step == 0 else (heading - 2, 5, -2)
        for t in range(count):
            nd = (d0 + t) % 8
            p = px[(cy + steps[nd][1]) * w + cx + steps[nd][0]]
            if p & 0xFFFF == 0:
                best = nd
            elif p & 0xFF00FF == 0 or p & 0xFFFF00 == 0:
                return step   # reached a node pixel: the edge ends there
        assert best != -2, 'minimap line broken'
        cx, cy, heading = cx + steps[best][0], cy + steps[best][1], best
    raise AssertionError('edge longer than 600 points')


def check(packs):
    assert packs['0'][:2] == bytes([1, 11])
    one = read_pack(packs['1'])
    assert len(one) == 8 and one[0][:3] == struct.pack('<BH', 0x1A, 513) and one[0][3:5] == struct.pack('<h', 4096)
    assert len(one[2]) == 13 * (1 + 4 * 18)
    for t in one[3:]:
        read_levels(t)
    pages = read_pack(packs['2'])
    assert len(pages) == 16
    for k, p in enumerate(pages):
        pos, items = 0, 0
        while pos < len(p):
            n = p[pos]
            assert 0 < n <= 27
            items += struct.unpack_from('<h', p, pos + 1)[0] == 4
            pos += 1 + 2 * n
        assert pos == len(p) and items == (3 if k not in (0, 6, 9) else 0)
    three = read_pack(packs['3'])
    chars = font_chars(read_strings(read_pack(packs['EN'])[0]))
    table = struct.unpack_from('<%dh' % (1 + 2 * BUCKETS), three[0], 3)
    assert len(three) == 4 and three[0][:3] == struct.pack('<BH', 0x19, 1 + 2 * BUCKETS) and table[0] == BUCKETS
    frames = [table[2 + 2 * (ord(c) % BUCKETS)] if table[1 + 2 * (ord(c) % BUCKETS)] == ord(c) else 1 for c in ' ' + ''.join(chars)]
    assert frames == list(range(1, 2 + len(chars)))   # lookupHash: the space frame 1, every character its own frame
    for f in three[1:]:
        s = read_sprite(f)
        assert s['heads'][0][0] >= 3 and s['palettes'] == 3 and s['frames'] == 2 + len(chars)
        assert s['points'][1:] == [1] * (1 + len(chars))   # one advance point per character frame
    assert [len(c) for c in read_pack(packs['18'])] == [80] * 11
    tracks = read_pack(packs['19'])
    assert len(tracks) == 5
    minimap = read_pack(packs['21'])
    assert len(minimap) == 10
    for t, n in zip(tracks, (1, 0, 2, 3, 4)):   # entryTable column 0 and column 2 (PNG)
        exits = read_track(t)
        assert 0 < trace_minimap(minimap[(3, 1, 5, 7, 9)[n]], exits) < 600
    for n in (0, 2, 4, 6, 8):
        assert read_sprite(minimap[n])['frames'] >= 1
    sounds = read_pack(packs['22'])
    assert len(sounds) == 29 and all(s[:4] == b'RIFF' for s in sounds)
    sheets = [read_sprite(s) for s in read_pack(packs['20'])]
    assert len(sheets) == 54 and all(s['frames'] >= (18 if 15 <= i <= 25 else 50) and s['anims'] >= 17 for i, s in enumerate(sheets))
    assert sheets[27]['frames'] >= 74
    assert sheets[45]['points'][0] >= 4 and sheets[43]['points'][32] >= 2 and min(sheets[44]['points'][13:15]) >= 2
    assert all(sheets[i]['palettes'] == 12 and sheets[i]['points'][0] == 16 for i in range(15, 26))
    scenery = read_pack(packs['23'])
    assert len(scenery) == 242 and all(read_sprite(s)['frames'] == 2 for s in scenery)
    for code in LANGUAGES:
        tables = [read_strings(s) for s in read_pack(packs[code])]
        assert len(tables) == 3 and all(len(t) == STRING_COUNT for t in tables)


if __name__ == '__main__':
    packs = build()
    check(packs)
    os.makedirs(OUT, exist_ok=True)
    for name, data in sorted(packs.items()):
        with open(os.path.join(OUT, name), 'wb') as f:
            f.write(data)
    print('%d packs, %d bytes' % (len(packs), sum(len(d) for d in packs.values())))
