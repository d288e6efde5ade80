"""Areas 0..6: /7 headers, /2 maps, /3 tileset, /4 collision, /9 event script (used by make_packs.py).

Tiles are 11x11 px on screen and 16 world units; tile (x, y) has its centre at world (16x+8, 16y+8).
"""
import struct

# ---------------------------------------------------------------- tileset (/3 entry 0) and collision (/4 entry 0)
# char: (tile value, fill colour index, detail colour index, collision code)
# collision: 0 free, 1/2 blocked, 3.. gated (open from the story progress in /11 entry 0 [code-3])
TILES = {'.': (0, 4, 13, 0),    # grass
         ',': (1, 14, 8, 0),    # wooden floor
         '=': (2, 14, 6, 0),    # sand path / pavement
         '#': (3, 9, 15, 1),    # wall
         '~': (4, 5, 11, 2),    # water
         '|': (5, 8, 14, 1),    # fence
         '3': (6, 6, 8, 3),     # gate to area 0, the house (code 3 + area)
         '4': (7, 7, 8, 4),     # gate to area 1, the yard
         'c': (8, 3, 10, 0),    # carpet
         'r': (9, 15, 1, 0),    # road
         'T': (10, 13, 8, 1),   # tree
         'b': (11, 12, 1, 0),   # show ring / track floor
         '5': (12, 5, 8, 5),    # gate to area 2, the park
         '6': (13, 11, 8, 6),   # gate to area 3, the street
         '7': (14, 10, 8, 7)}   # gate to area 4, the show ring
NTILES = len(TILES)

def tileset(P):
    mods = []
    for ch, (v, fill, detail, code) in sorted(TILES.items(), key=lambda t: t[1][0]):
        px = [detail if (x * 3 + y * 5) % 7 == 0 else fill for y in range(11) for x in range(11)]
        if code == 1 or code == 2:                                 # blocked: dark edge
            px = [2 if x == 10 or y == 10 else p for p, (y, x) in zip(px, [(i // 11, i % 11) for i in range(121)])]
        mods.append(px)
    n = len(mods)
    return P['sprite']([(11, 11)] * n, [(i, 0, 0, 0) for i in range(n)], [(1, i) for i in range(n)],
                       [(i, 0, 0, 0, 0) for i in range(n)], [(1, i) for i in range(n)],
                       P['palettes'](2), [P['nibbles'](m) for m in mods], 5632)   # palette 1 = play mode 2

def collision():
    codes = [0] * (NTILES + NTILES % 2)
    for v, fill, detail, code in TILES.values():
        codes[v] = code
    return bytes(codes[i] << 4 | codes[i + 1] for i in range(0, len(codes), 2))   # even tile: high nibble

# ---------------------------------------------------------------- the areas
# Each area: map rows; pet spawn [31,32]; owner/camera figure [27,28]; item targets [29,30];
# levelInfo flags; wanderers [25]; triggers (furniture the pet uses: sprite id, coordinate-pair index);
# coordinate pairs (free tiles); action-bar item kinds (names: /5 set 2 entry 108+kind).
# The owner npc is always placed at world (93,107) = tile (5,6), so that tile is free in every map.
COMMON_SPRITES = [1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 18, 19, 20, 21, 22, 23, 26,
                  27, 29, 30, 31, 32, 33, 34]
AREAS = [
    dict(name='house', map=[
        '################',
        '#,,,,,,,,,,,,,,#',
        '#,cccc,,,,,,,,,#',
        '#,cccc,,,,,,,,,#',
        '#,,,,,,,,,,,,,,#',
        '#,,,,,,,,,######',
        '#,,,,,,,,,#,,,,#',
        '#,,,,,,,,,#,,,,#',
        '#,,,,,,,,,,,,,,#',
        '#,,,,,,,,,#,,,,#',
        '#,,,,,,,,,#,,,,#',
        '#,,,,,,,,,#,,,,#',
        '#######4########'],
        pet=(7, 7), owner=(5, 8), target=(8, 4), flags=[3, 5, 7, 8, 9, 10, 11, 14, 17, 19],
        pairs=[(3, 2), (13, 2), (12, 7), (8, 10), (3, 10), (13, 10)], triggers=[(11, 0), (12, 1)],
        items=[0, 1, 2, 3, 5], wanderers=0, sounds=[1, 2, 3, 4, 5]),
    dict(name='yard', map=[
        '||||||||||||||||',
        '|..............|',
        '|..T......T....|',
        '|..............|',
        '|......===.....|',
        '|......===.....|',
        '|..............6',
        '|...T.......~~.|',
        '|...........~~.|',
        '|..............|',
        '|..T........T..|',
        '|..............|',
        '|||||||3||||||||'],
        pet=(8, 6), owner=(5, 8), target=(8, 3), flags=[3, 5, 7, 8, 9, 10, 11, 14, 17, 19],
        pairs=[(2, 1), (13, 2), (10, 10), (5, 11), (2, 6), (14, 5)], triggers=[(11, 0)],
        items=[0, 1, 2, 3, 5], wanderers=0, sounds=[1, 2, 3, 4, 5]),
    dict(name='park', map=[
        'TTTTTTTTTTTTTTTTTT',
        'T.......==.......T',
        'T..T....==....T..T',
        'T.......==.......T',
        'T..~~~..==.......T',
        'T..~~~..==.......T',
        'T.......========.T',
        'T.......==.......T',
        'T..T....==...T...T',
        'T.......==.......T',
        'T.......==.......T',
        'T.......==.......T',
        'TTTTTTTT66TTTTTT7T'],
        pet=(8, 7), owner=(5, 8), target=(11, 6), flags=[3, 4, 5, 7, 8, 9, 10, 11, 13, 14, 16, 17, 19],
        pairs=[(2, 2), (15, 2), (13, 10), (4, 10), (12, 4), (6, 2)], triggers=[],
        items=[0, 1, 2, 3, 5], wanderers=2, sounds=[1, 2, 3, 4, 5]),
    dict(name='street', map=[
        '########################',
        '4======================#',
        '#======================#',
        '#rrrrrrrrrrrrrrrrrrrrrr#',
        '#rrrrrrrrrrrrrrrrrrrrrr#',
        '#======================#',
        '#======================#',
        '#====T======T=====T====#',
        '#======================#',
        '#======================#',
        '####.....#######.....#5#',
        '########################'],
        pet=(6, 6), owner=(5, 8), target=(10, 8), flags=[3, 5, 7, 8, 9, 10, 11, 12, 14, 17, 19],
        pairs=[(2, 5), (20, 6), (14, 8), (9, 9), (17, 5), (6, 10)], triggers=[],
        items=[0, 1, 2, 3, 5], wanderers=2, sounds=[1, 2, 3, 4, 5]),
    dict(name='show ring', map=[
        '||||||||||||||||',
        '|bbbbbbbbbbbbbb|',
        '|bbbbbbbbbbbbbb|',
        '|bb==========bb|',
        '|bb=bbbbbbbb=bb|',
        '|bb=bbbbbbbb=bb|',
        '|bb=bbbbbbbb=bb|',
        '|bb=bbbbbbbb=bb|',
        '|bb==========bb|',
        '|bbbbbbbbbbbbbb|',
        '|bbbbbbbbbbbbbb|',
        '|bbbbbbbbbbbbbb|',
        '|||||||5||||||||'],
        pet=(8, 6), owner=(5, 8), target=(10, 5), flags=[3, 5, 11, 14, 15, 16, 17],
        pairs=[(2, 2), (13, 2), (13, 10), (2, 10), (8, 9), (8, 2)], triggers=[],
        items=[0, 2, 3], wanderers=0, sounds=[1, 2, 3]),
    dict(name='race track', map=[
        'TTTTTTTTTTTTTTTTTTTTTTTT',
        'T......................T',
        'T.bbbbbbbbbbbbbbbbbbbb.T',
        'T.bbbbbbbbbbbbbbbbbbbb.T',
        'T.bbbbbbbbbbbbbbbbbbbb.T',
        'T.bbbbbbbbbbbbbbbbbbbb.T',
        'T.bbbbbbbbbbbbbbbbbbbb.T',
        'T.bbbbbbbbbbbbbbbbbbbb.T',
        'T......................T',
        'T......................T',
        'T......................T',
        'TTTTTTTTTTT7TTTTTTTTTTTT'],
        pet=(3, 4), owner=(5, 8), target=(20, 4), flags=[3, 5, 11, 15, 18],
        pairs=[(3, 3), (3, 5), (3, 7), (20, 3), (20, 5), (20, 7)], triggers=[],
        items=[0, 2], wanderers=0, sounds=[1, 2, 3]),
    dict(name='shelter', map=[
        '#############',
        '#,,,,,,,,,,,#',
        '#,ccccccccc,#',
        '#,ccccccccc,#',
        '#,ccccccccc,#',
        '#,ccccccccc,#',
        '#,ccccccccc,#',
        '#,ccccccccc,#',
        '#,ccccccccc,#',
        '#,,,,,,,,,,,#',
        '#############'],
        pet=(6, 5), owner=(5, 6), target=(8, 5), flags=[0, 5],
        pairs=[(3, 3), (9, 3), (3, 7), (9, 7)], triggers=[], items=[], wanderers=0, sounds=[1]),
]
COLOURS = [(0x30, 0x48, 0x78), (0x40, 0x70, 0x40)]       # HUD bottom strip: area 2 takes the 2nd, others the 1st

def level_info(a):
    li = [0] * 33
    for f in a['flags']:
        li[f] = 1
    li[2] = 1                                             # need threshold: act on needs at state <= -2
    li[20], li[21], li[23] = 0, 2 * AREAS.index(a), 0      # tileset, map pair, collision
    li[25] = a['wanderers']                               # random wanderers from sprites 24/25 (<= 2)
    li[26] = len(a['triggers'])                           # furniture triggers (see the report about [26])
    li[27], li[28] = a['owner']
    li[29], li[30] = a['target']
    li[31], li[32] = a['pet']
    return li

def header(a):
    sprites = COMMON_SPRITES + ([24, 25] if a['wanderers'] else [])
    b = bytes([len(sprites)] + sprites + [len(a['sounds'])] + a['sounds'] + [0])
    b += bytes(v & 255 for v in level_info(a))
    b += bytes([len(COLOURS)]) + b''.join(bytes(c) for c in COLOURS)
    b += bytes([len(a['items'])] + a['items'])
    b += bytes([len(a['pairs'])]) + b''.join(struct.pack('<hh', x, y) for x, y in a['pairs'])
    attrs = [TILES[ch][3] for ch in sorted(TILES, key=lambda c: TILES[c][0])]    # per tile value: collision code
    b += struct.pack('<hB', len(attrs), 0) + bytes(attrs)
    b += bytes([len(a['triggers'])]) + b''.join(bytes([0, s, p]) for s, p in a['triggers'])
    return b

def maps():
    """/2: entry 2a = {u8 w, u8 h, u8 n, n x u16 tile value}, entry 2a+1 = w*h cell bytes (index into the list)."""
    out = []
    for a in AREAS:
        rows = a['map']
        w, h = len(rows[0]), len(rows)
        assert all(len(r) == w for r in rows), a['name']
        for x, y in [a['pet'], a['owner'], a['target'], (5, 6), (a['pet'][0] - 2, a['pet'][1])] + a['pairs']:
            assert TILES[rows[y][x]][3] == 0, (a['name'], x, y)
        out.append(struct.pack('<BBB', w, h, NTILES) + b''.join(struct.pack('<H', v) for v in range(NTILES)))
        out.append(bytes(TILES[ch][0] for r in rows for ch in r))
    return out

# ---------------------------------------------------------------- event script (/9 entry 0)
# Event t (1-based) fires from the code: 2 action bar opened, 12 hide bubble ended, 13 gift opened,
# 14+area area entered, 22 throw, 26 leash too tight, 27 met a passer-by, 28 led the pet to the spot,
# 29 brushing done. Only the first record whose stage equals the story progress (or 255 = any) applies.
# rec(stage, msg, pages, advance, slot, view, target, a1, a2, checkpoint, save, gift): advance = flag bit 0
# (progress + 1), slot = bit 1 (one more action-bar slot), checkpoint = bit 2, save = bit 3 (show "saved"
# once per checkpoint), gift = bits 4-5 (a gift box on tile (10, 10) for 1, (18, 5) for 2);
# view 1 = marker on action-bar slot a1, view 3 = marker on tile (a1, a2).
NO_MSG = 0xFFFF

def rec(stage, msg=NO_MSG, pages=1, advance=False, slot=False, view=0, target=0, a1=0, a2=0, checkpoint=False, save=False, gift=0):
    flags = advance | slot << 1 | checkpoint << 2 | save << 3 | gift << 4
    return struct.pack('<BBHbBBBB', stage, flags, msg, -1, pages & 7, view | target << 3, a1, a2)

AREA_START = {0: [rec(1, 30, 3, advance=True, view=3, a1=7, a2=7),        # welcome, walk, pet it, action bar
                  rec(4, 51, advance=True, checkpoint=True)],
              1: [rec(5, 36, advance=True, slot=True, checkpoint=True, gift=1)],
              2: [rec(9, 37, advance=True, checkpoint=True)],
              3: [rec(7, 38, advance=True, view=3, a1=6, a2=6)],
              4: [rec(12, 39, 2, advance=True, checkpoint=True)],       # show ring: 39 + 40
              5: [rec(13, 40, advance=True, checkpoint=True)],
              6: []}
EVENTS = {2: [rec(2, 33, 2, advance=True, slot=True, view=1, a1=0), rec(3, 48, advance=True)],
          12: [rec(255, 97)],
          13: [rec(255, 95)],
          22: [rec(11, 62, advance=True), rec(255, 62)],
          26: [rec(255, 42)],
          27: [rec(8, 43, advance=True), rec(255)],
          28: [rec(10, 44, advance=True, slot=True)],
          29: [rec(3, 45, advance=True), rec(6, 45, advance=True), rec(255, 45)]}
for area, recs in AREA_START.items():
    EVENTS[14 + area] = recs + [rec(255, save=True)]      # otherwise: "game saved" once per checkpoint
N_EVENTS = 30

def script():
    body, offsets = b'\0', []                           # offset 0: an event with no records
    for t in range(1, N_EVENTS + 1):
        recs = EVENTS.get(t, [])
        if recs:
            offsets.append(len(body)); body += bytes([len(recs)]) + b''.join(recs)
        else:
            offsets.append(0)
    return bytes([N_EVENTS]) + b''.join(struct.pack('<h', o) for o in offsets) + body

def write_all(P):
    for e, x, y in P['ENTRY_POINTS']:                     # /11 entry 4: area 3 entry points
        assert TILES[AREAS[3]['map'][y][x]][3] == 0, (e, x, y)
    P['write']('7', [header(a) for a in AREAS])
    P['write']('2', maps())
    P['write']('3', [tileset(P)])
    P['write']('4', [collision()])
    P['write']('9', [script()])
