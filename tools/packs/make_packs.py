#!/usr/bin/env python3
"""Writes the data packs src/main/resources/0 .. 11 from the plain sources beside this script.

Run from anywhere:  python3 tools/packs/make_packs.py
Sources: strings/N.txt (/5 entry N), font.txt (the font glyphs), areas.py (the areas 0..6).
Every other art is a blank placeholder of a fitting size (plain coloured boxes).
"""
import math, os, struct, sys, zlib

sys.dont_write_bytecode = True

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', '..', 'src', 'main', 'resources')
I = lambda v: struct.pack('<i', v)

# ---------------------------------------------------------------- pack container (ResourcePackLoader)
def pack(entries):
    """int32 N, N x int32 end offset, then each entry as one ignored flag byte + payload."""
    data, ends = b'', []
    for e in entries:
        data += b'\0' + e
        ends.append(len(data))
    return I(len(entries)) + b''.join(I(x) for x in ends) + data

def byte_array(bs):  return b'\0' + I(len(bs)) + bytes(b & 255 for b in bs)   # type byte, count, bytes
def int_array(vs):   return b'\0' + I(len(vs)) + b''.join(I(v) for v in vs)
def int_matrix(rows): return b'\0' + I(len(rows)) + b''.join(I(len(r)) + b''.join(I(v) for v in r) for r in rows)
def table(vs):       assert len(vs) == 256; return b''.join(I(v) for v in vs)

def names(strs):
    """loadNames: int32 count, count x int32 end offsets, string bytes (modified UTF-8, no length)."""
    blobs = [s.encode('utf-8') for s in strs]
    ends, n = [], 0
    for b in blobs:
        assert len(b) <= 498
        n += len(b); ends.append(n)
    return I(len(strs)) + b''.join(I(e) for e in ends) + b''.join(blobs)

def read_strings(n):
    out = []
    for line in open(os.path.join(HERE, 'strings', '%d.txt' % n), encoding='utf-8'):
        line = line.rstrip('\n')
        if not line or line.startswith('#'):
            continue
        num, _, text = line.partition(' ')
        assert int(num) == len(out), (n, line)
        out.append(text.replace('\\n', '\n'))
    return out

# ---------------------------------------------------------------- sprites (SpriteSet.load, classes.md A.4)
def rgb555(c):
    return 0x8000 | (c >> 19 & 31) << 10 | (c >> 11 & 31) << 5 | (c >> 3 & 31)

def sprite(modules, parts, seqs, frames, anims, palettes, pixels, comp):
    """modules [(w,h)], parts [(module,x,y,flags)], seqs [(count,first part)],
    frames [(seq,duration,x,y,flags)], anims [(count,first frame)], palettes [[0xRRGGBB or None]]."""
    b = b'\0' * 6 + struct.pack('<H', len(modules)) + b''.join(struct.pack('BB', w, h) for w, h in modules)
    b += struct.pack('<H', len(parts)) + b''.join(struct.pack('<BhhB', *p) for p in parts)
    b += struct.pack('<H', len(seqs)) + b''.join(struct.pack('<BBH', c, 0, f) for c, f in seqs) + b'\0' * 4 * len(seqs)
    b += struct.pack('<H', len(frames)) + b''.join(struct.pack('<BBhhB', *f) for f in frames)
    b += struct.pack('<H', len(anims)) + b''.join(struct.pack('<BBH', c, 0, f) for c, f in anims)
    b += struct.pack('<HBB', 0x5515, len(palettes), len(palettes[0]))
    b += b''.join(struct.pack('<H', 0 if c is None else rgb555(c)) for p in palettes for c in p)
    b += struct.pack('<H', comp)
    for px in pixels:
        assert len(px) < 32768
        b += struct.pack('<h', len(px)) + px
    return b

def nibbles(pix):                                   # 4 bits per pixel, high nibble first
    pix = list(pix) + [0] * (len(pix) & 1)
    return bytes(pix[i] << 4 | pix[i + 1] for i in range(0, len(pix), 2))

def bits(pix):                                      # 1 bit per pixel, high bit first
    pix = list(pix) + [0] * (-len(pix) % 8)
    return bytes(sum(pix[i + k] << (7 - k) for k in range(8)) for i in range(0, len(pix), 8))

COLOURS = [None, 0xFFFFFF, 0x202020, 0xE04040, 0x40B040, 0x4060E0, 0xF0D030, 0xF09030,
           0x906030, 0x909090, 0xF090C0, 0x40C0D0, 0x9050C0, 0x206020, 0xD0B080, 0x505068]

def palettes(n):
    """n palettes of 16 entries: 0 clear, 1 white, 2 outline; palette p shifts the fill colours."""
    return [COLOURS[:3] + [COLOURS[3 + (k + p) % 13] for k in range(13)] for p in range(n)]

def box(w, h, fill, outline=2):
    if fill == 0:
        return [0] * (w * h)
    return [outline if x in (0, w - 1) or y in (0, h - 1) else fill for y in range(h) for x in range(w)]

def boxes(mods, anim_mod=lambda a: 0, nanim=100, nframes=2, npal=8, dur=4):
    """Placeholder set. mods: [(w, h, fill colour index (0 = clear), part x, part y)].
    Animation a (nframes frames of `dur` ticks) and sequence a both show module anim_mod(a)."""
    modules = [(w, h) for w, h, c, x, y in mods]
    parts = [(i, x, y, 0) for i, (w, h, c, x, y) in enumerate(mods)]
    seqs = [(1, anim_mod(a)) for a in range(nanim)]
    frames = [(a, dur, 0, 0, 0) for a in range(nanim) for f in range(nframes)]
    anims = [(nframes, a * nframes) for a in range(nanim)]
    return sprite(modules, parts, seqs, frames, anims, palettes(npal),
                  [nibbles(box(w, h, c)) for w, h, c, x, y in mods], 5632)

def thing(w, h, fill):                              # an object box standing on its anchor point
    return boxes([(w, h, fill, -(w // 2), -h)])

CLEAR = boxes([(3, 3, 0, 0, 0)])                    # blank UI decoration (corners, frames)

# ---------------------------------------------------------------- font (/0 entry 27; A.5)
SPECIALS = ".,!\u00a1?\u00bf'\":;$\u00c0\u00c1\u00c2\u00c4\u00c3\u00c8\u00c9\u00ca\u00cb\u00cc\u00cd\u00ce\u00cf" \
           "\u00d2\u00d3\u00d4\u00d6\u00d5\u00d9\u00da\u00db\u00dc\u00c7@-+/\u00a9()#%&*<=>\u00df\u00d1"
GLYPH_ORDER = ' ' + ''.join(chr(c) for c in range(65, 91)) + '0123456789' + SPECIALS  # charMap order
ACCENTS = {'\u0300': ['.#...', '..#..'], '\u0301': ['...#.', '..#..'], '\u0302': ['..#..', '.#.#.'],
           '\u0308': ['.#.#.', '.....'], '\u0303': ['.#..#', '#.##.']}
FONT_COLOURS = [0xFFFFFF, 0x000000, 0xF8E040, 0x402010, 0x102068, 0xF8F8B0]  # palettes 0-5
LINE_H, SPACE_W, CELL_H = 10, 4, 11                 # glyph cell: 2 accent rows, 7 body rows, 2 below

def read_font():
    glyphs, cur = {}, None
    for line in open(os.path.join(HERE, 'font.txt'), encoding='utf-8'):
        line = line.rstrip('\n')
        if line.startswith('//') or not line:
            continue
        if line.startswith('= '):
            cur = glyphs[line[2:]] = []
        else:
            cur.append(line)
    return glyphs

def glyph_rows(ch, glyphs):
    import unicodedata
    if ch in glyphs:
        return ['', ''] + glyphs[ch] + ['', '']
    base, *marks = unicodedata.normalize('NFD', ch)
    body = glyphs[base]
    w = len(body[0])
    if marks and marks[0] == '\u0327':              # cedilla below
        return ['', ''] + body + ['..#..'[:w], '.##..'[:w]]
    acc = [r[(5 - w) // 2:(5 - w) // 2 + w] for r in ACCENTS[marks[0]]]
    return acc + body + ['', '']

def font_sprite():
    glyphs = read_font()
    modules, pixels = [(SPACE_W, LINE_H)], [bits([0] * SPACE_W * LINE_H)]
    for ch in GLYPH_ORDER[1:]:
        rows = glyph_rows(ch, glyphs)
        w = max(len(r) for r in rows) + 1                         # one column of spacing
        modules.append((w, CELL_H))
        pixels.append(bits([1 if x < len(r) and r[x] == '#' else 0 for r in rows for x in range(w)]))
    n = len(modules)                                              # 87: glyph g = sequence g = module g
    return sprite(modules, [(g, 0, 0, 0) for g in range(n)], [(1, g) for g in range(n)],
                  [(0, 0, 0, 0, 0)], [(1, 0)], [[None, c] for c in FONT_COLOURS], pixels, 0x200)

# ---------------------------------------------------------------- PNG (/8) and MIDI (/10)
def png(w, h, rgb):
    def chunk(t, d): return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)) + \
        chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b'')

def midi(notes, program=0, tick=120):
    """Format-0 Standard MIDI File; notes = [(pitch or 0 for a rest, length in eighths)]."""
    ev = b'\x00\xff\x51\x03\x07\xa1\x20' + bytes([0, 0xC0, program])   # tempo 120 bpm, instrument
    delay = 0
    for p, n in notes:
        if p:
            ev += vlq(delay) + bytes([0x90, p, 100]) + vlq(n * tick) + bytes([0x80, p, 0])
            delay = 0
        else:
            delay += n * tick
    ev += vlq(delay) + b'\xff\x2f\x00'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 240) + b'MTrk' + struct.pack('>I', len(ev)) + ev

def vlq(v):
    out = [v & 127]
    while v > 127:
        v >>= 7; out.insert(0, 128 | v & 127)
    return bytes(out)

# ---------------------------------------------------------------- /11 config
# entry 0: the least story progress that opens a floor tile of collision code 3, 4, ... (index code-3);
# a gate of code c leads to area c-3, so [k] opens area k: the house at once, the yard from 5, the street
# from 7, the park from 9 (the area-start script's stages); [4] is also kept in the save (reset to 25);
# code 8 (index 5) leads to a screen the game lacks: never.
GATES = [1, 5, 9, 7, 25, 127, 127, 127]
# entry 1: layouts, two rows each: {bandX, bandY, bandW, bandH} (close-up panel), {clipX, clipY, clipW, clipH}
# (map view). The HUD takes y 0-10 and 120-140, so the map view is 128x110 from y 10.
PLAY = [0, 10, 128, 110]
LAYOUTS = [[[0, 0, 0, 0], PLAY],            # 0 free play, no panel
           [[0, 40, 128, 50], PLAY],        # 1 close-up band over the middle
           [[0, 15, 128, 100], PLAY],       # 2 adoption / petting: tall band
           [[0, 65, 128, 55], [0, 10, 128, 55]],   # 3 split: map on top, band below
           [[0, 0, 0, 0], PLAY], [[0, 40, 128, 50], PLAY], [[0, 15, 128, 100], PLAY], [[0, 0, 0, 0], PLAY]]
# entry 2: petting zones, relative to the hand origin (50,73): {x, y, w, h, anim, anim, anim, hand sequence}.
# Animation 49 is the pet's dislike reaction. Zone 9 is the whole area the hand may move in.
ZONES = [[-30, -40, 24, 18, 39, 40, 41, 2],   # 0 head
         [-30, -54, 24, 14, 42, 43, 49, 3],   # 1 ears
         [-6, -40, 12, 18, 45, 46, 47, 2],    # 2 neck
         [6, -38, 28, 16, 52, 53, 54, 5],     # 3 back
         [6, -22, 28, 14, 55, 56, 57, 6],     # 4 belly
         [34, -42, 16, 20, 49, 58, 59, 7],    # 5 tail
         [-22, -22, 22, 26, 39, 49, 45, 8],   # 6 front legs
         [30, -22, 18, 26, 52, 49, 55, 8],    # 7 back legs
         [-44, -36, 14, 12, 40, 42, 49, 3],   # 8 nose
         [-46, -60, 120, 130, 38, 44, 51, 0]]  # 9 the whole petting area (the hand starts at 39,58)
# entry 3: rewards: [stage] = total needed to win cup 0..2; [stars*3 + maxStars] = prize amount.
REWARDS = [30, 60, 100, 10, 15, 20, 20, 30, 40]
# entry 4: area 3 entry points {entry point, tile x, tile y} (override the spawn tile)
ENTRY_POINTS = [[0, 2, 6], [1, 12, 2], [2, 21, 6], [3, 12, 9]]

# ---------------------------------------------------------------- the packs
def write(name, entries):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(pack(entries))

def sprites_0():
    s = {i: thing(12, 12, 3 + i % 13) for i in range(35)}         # default: a 12x12 object box
    s[0] = s[1] = s[2] = b''                                         # /0 entries 0-2 unused (ids < 3 come from /1)
    # 3 HUD: anims 0/1 slot frame (+1 selected) standing on y 138, 5-7 top-strip icons, 9-13 level
    # icons, the rest markers over actors.
    s[3] = boxes([(20, 16, 9, -10, -16), (20, 16, 6, -10, -16), (14, 8, 1, 2, 1), (5, 5, 6, 13, 2),
                  (8, 8, 6, -4, -20)],
                 lambda a: {0: 0, 1: 1, 5: 2, 6: 2, 7: 2, 9: 3, 10: 3, 11: 3, 12: 3, 13: 3}.get(a, 4))
    # 4 action-bar items: kind k uses anims 3k (normal), 3k+1 (selected), 3k+2.
    s[4] = boxes([(14, 12, 3 + k, -7, -14) for k in range(12)], lambda a: a // 3 % 12)
    s[6] = boxes([(3, 3, 0, 0, 0), (9, 9, 1, -4, -4)], lambda a: 1 if a in (7, 8) else 0)
    # 8 gauge: anim 0 back, 1 fill (clipped to module height x percent, standing on y 103), 4 marker
    s[8] = boxes([(8, 40, 9, 0, -40), (8, 40, 3, 0, -40), (8, 2, 1, 0, -1)],
                 lambda a: {0: 0, 1: 1, 4: 2}.get(a, 0))
    s[10] = s[28] = s[30] = CLEAR
    s[29] = boxes([(8, 8, 6, 0, 0), (8, 8, 6, 8, 0)], lambda a: a & 1)   # loading-bar tile halves
    s[27] = font_sprite()
    s[34] = boxes([(5, 5, 6, 0, 1)])                                  # blinking prompt arrow
    return [s[i] for i in range(35)]

def sprites_1():
    return [boxes([(40, 26, 7, -20, -26)]),                           # 0 title pet on the menu
            boxes([(16, 12, 8, -8, -12)], nframes=8),                 # 1, 2 the pet's looks (8-frame
            boxes([(16, 12, 14, -8, -12)], nframes=8)]                # reactions: the petting exit waits for frame 6)

def main():
    os.makedirs(OUT, exist_ok=True)
    font_chars = set(GLYPH_ORDER) | {'|', '\n'}
    sets = [read_strings(n) for n in range(4)]
    for n, strs in enumerate(sets):
        bad = {c for s in strs for c in s} - font_chars
        assert not bad, (n, bad)
    assert len(sets[0]) >= 34 and len(sets[1]) == 52 and len(sets[2]) >= 150 and len(sets[3]) == 9
    write('5', [names(s) for s in sets])
    write('0', sprites_0())
    write('1', sprites_1())
    write('8', [png(96, 64, (0x70, 0x80, 0xB0)),                   # 0 splash (centred), 1 menu top, 2 menu bottom
                 png(128, 28, (0x00, 0x45, 0x82)),
                png(128, 14, (0x00, 0x45, 0x82))])
    C, D, E, F, G, A, B, C2 = 60, 62, 64, 65, 67, 69, 71, 72
    write('10', [midi([(C, 2), (E, 2), (G, 2), (E, 2), (F, 2), (A, 2), (G, 4), (E, 2), (D, 2), (C, 4), (0, 4)]),
                 midi([(C, 1), (E, 1), (G, 1), (C2, 3)]),             # 1 win
                 midi([(G, 2), (E, 2), (C, 4)]),                      # 2 lose
                 midi([(E, 1), (G, 1), (C2, 1), (G, 1), (C2, 4)]),    # 3 cup
                 midi([(C2, 1), (0, 1), (C2, 1)], 9),                 # 4 gift waits
                 midi([(G, 1), (C2, 2)], 9)])                         # 5 gift opens
    sine = [int(round(256 * math.sin(2 * math.pi * n / 256))) for n in range(256)]
    write('6', [table(sine), table(sine[64:] + sine[:64])])          # sine; cosine (unused by the code)
    write('11', [byte_array(GATES), int_matrix([r for l in LAYOUTS for r in l]), int_matrix(ZONES),
                 int_array(REWARDS), byte_array([v for r in ENTRY_POINTS for v in r])])
    if os.path.exists(os.path.join(HERE, 'areas.py')):
        sys.path.insert(0, HERE)
        import areas
        areas.write_all(globals())

if __name__ == '__main__':
    main()
