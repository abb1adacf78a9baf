#!/usr/bin/env python3
"""Makes the game's data files in src/main/resources from the readable sources in data/.

Run from anywhere:  python3 tools/make_data.py
Standard library only. Formats (all integers little-endian):
  pack "/N"   entries, each [int32 length][bytes]
  "/1"        entry 0: UTF-8 text, one string per line, id = line number
  "/2" "/5" "/7" "/8".."/11"  animation entries:
              u8 mode; u16 frames; frames x (u16 w, u16 h, s16 ox, s16 oy);
              u16 anims; anims x (u16 steps; steps x (u16 frame, u8 duration))
  "/3"        sound id = entry: [u8 format][file bytes]
  "/6"        level L: entries L*9+k (0 script, 1 task bank, 2/3/4 layer 0 header/tiles/flags,
              5/6/7 layer 1 header/tiles/flags, 8 collision map)
  "/12"       entry 8: the intro task bank

Sources: data/strings.txt, data/sprites.txt, data/sounds.txt, data/tasks/intro.txt and
data/levels/levelNN.txt (with data/levels/legend.txt); each says its notation at its top.
A level file has the blocks "layer0", "layer1", "collision" (rows of characters, one per
20-px cell), "objects" and optionally "tasks". Object lines:
  player TYPE ID X Y FACING        the player record (type 0 or 19; facing 1 = left)
  obj TYPE ID X Y TIMER [P0 ...]   any script record (as GameScreen.loadScript reads it)
  path ID FLAGS x,y[:f] x,y ...    a type-100 head ID and type-101 nodes ID+1.. linked in
                                   order; FLAGS = path flags, f = flags of the slot from there
  region ID X Y W H                a type-105 region
Task lines: "task K" starts task K, then one op a line (OPS below), e.g. "Event 30 0".
"""
import os
import struct
import sys
import zlib

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
DATA = os.path.join(ROOT, 'data')
OUT = os.path.join(ROOT, 'src', 'main', 'resources')


def fail(where, msg):
    sys.exit('%s: %s' % (where, msg))


def lines_of(path):
    """(line number, words) for each line with text, '#' comments dropped."""
    with open(path, encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.split('#', 1)[0].strip()
            if line:
                yield n, line


def pack(entries):
    return b''.join(struct.pack('<i', len(e)) + e for e in entries)


def write(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)


# ---- strings ------------------------------------------------------------------------------

def make_strings():
    path = os.path.join(DATA, 'strings.txt')
    texts = {}
    with open(path, encoding='utf-8') as f:
        for n, line in enumerate(f, 1):
            line = line.rstrip('\n')
            if not line.strip() or line.startswith('#'):
                continue
            key, _, text = line.partition('\t')
            if not key.isdigit() or int(key) in texts:
                fail('%s:%d' % (path, n), 'expected a new "id<TAB>text"')
            texts[int(key)] = text
    table = [texts.get(i, '') for i in range(max(texts) + 1)]
    write('1', pack(['\n'.join(table).encode('utf-8') + b'\n']))
    return sorted(texts)


# ---- animations ---------------------------------------------------------------------------

def span(word):
    a, _, b = word.partition('-')
    return range(int(a), int(b or a) + 1)


def steps_of(words, where):
    steps = []
    for w in words:
        f, _, d = w.partition(':')
        if not d:
            fail(where, 'step "%s" is not frame:duration' % w)
        steps.append((int(f), int(d)))
    if not steps:
        fail(where, 'an animation needs at least one step')
    return steps


def encode_animation(entry, where):
    frames, anims = entry['frames'], entry['anims']
    for table, what in ((frames, 'frame'), (anims, 'anim')):
        if table and sorted(table) != list(range(len(table))):
            fail(where, '%s ids have gaps' % what)
    out = struct.pack('<BH', entry['mode'], len(frames))
    for i in range(len(frames)):
        out += struct.pack('<HHhh', *frames[i])
    out += struct.pack('<H', len(anims))
    for i in range(len(anims)):
        out += struct.pack('<H', len(anims[i]))
        for f, d in anims[i]:
            if f >= len(frames):
                fail(where, 'anim %d uses missing frame %d' % (i, f))
            out += struct.pack('<HB', f, d)
    return out


def make_sprites():
    path = os.path.join(DATA, 'sprites.txt')
    packs = {}
    cur = entry = None
    for n, line in lines_of(path):
        where = '%s:%d' % (path, n)
        head, colon, rest = line.partition(':')
        w = head.split() + [colon] + rest.split() if line.startswith('anim') else line.split()
        if w[0] == 'pack':
            cur = packs.setdefault(w[1], {})
        elif w[0] == 'entry':
            if len(w) == 4 and w[2] == 'like':
                src = cur[int(w[3])]
                entry = {'mode': src['mode'], 'frames': dict(src['frames']), 'anims': dict(src['anims'])}
            else:
                entry = {'mode': int(w[3]) if len(w) == 4 and w[2] == 'mode' else 0, 'frames': {}, 'anims': {}}
            cur[int(w[1])] = entry
        elif w[0] in ('frame', 'frames'):
            for i in span(w[1]):
                entry['frames'][i] = tuple(int(x) for x in w[2:6])
        elif w[0] in ('anim', 'anims'):
            steps = steps_of(w[3:], where)
            for i in span(w[1]):
                entry['anims'][i] = steps
        else:
            fail(where, 'unknown line')
    empty = {'mode': 0, 'frames': {}, 'anims': {}}
    for name, entries in packs.items():
        write(name, pack([encode_animation(entries.get(i, empty), '%s pack %s entry %d' % (path, name, i))
                          for i in range(max(entries) + 1)]))
    return packs


# ---- sounds -------------------------------------------------------------------------------

def silent_wav(ms, rate=8000):
    samples = b'\x80' * (rate * ms // 1000)  # 8-bit unsigned PCM, mono: 0x80 is silence
    fmt = struct.pack('<HHIIHH', 1, 1, rate, rate, 1, 8)
    body = b'WAVE' + b'fmt ' + struct.pack('<I', len(fmt)) + fmt + b'data' + struct.pack('<I', len(samples)) + samples
    return b'RIFF' + struct.pack('<I', len(body)) + body


def make_sounds():
    path = os.path.join(DATA, 'sounds.txt')
    sounds = {}
    for n, line in lines_of(path):
        sid, fmt, ms = (int(x) for x in line.split()[:3])
        if fmt != 0:
            fail('%s:%d' % (path, n), 'only format 0 (audio/x-wav) is made')
        sounds[sid] = bytes([fmt]) + silent_wav(ms)
    if sorted(sounds) != list(range(23)):
        fail(path, 'sound ids 0..22 are needed, each once')
    write('3', pack([sounds[i] for i in range(23)]))


# ---- task banks ---------------------------------------------------------------------------

# name: (opcode, operand kinds)  b = u8 (or "none" = 255), h = s16, i = s32
OPS = {
    'MoveTo': (11, 'hhb'),          # camera x, y, frames (0 = snap)
    'New': (21, 'bbbhhb'),          # slot, unused, sprite, x, y, type
    'Delete': (22, 'b'),            # slot
    'AddFlags': (23, 'bi'),         # slot, flags
    'RemoveFlags': (24, 'bi'),      # slot, flags
    'SetModule': (25, 'bbb'),       # slot, anim, step (none = 255)
    'SetAnim': (26, 'bb'),          # slot, anim
    'SetAnimEx': (27, 'bbb'),       # slot, anim, base
    'AnimOff': (29, 'b'),           # slot
    'SetPos': (30, 'bhh'),          # slot, x, y
    'Dest': (31, 'bhh'),            # slot, x, y
    'Palette': (33, 'bb'),          # slot, palette
    'WaitEndAnim': (41, 'b'),       # slot
    'Wait': (42, 'b'),              # frames
    'Event': (43, 'bb'),            # type, value
    'AnimBase': (46, 'bb'),         # base, value
}


def encode_op(words, where):
    if words[0] not in OPS:
        fail(where, 'unknown op %s' % words[0])
    code, kinds = OPS[words[0]]
    args = words[1:]
    if len(args) != len(kinds):
        fail(where, '%s takes %d operands' % (words[0], len(kinds)))
    out = bytes([code])
    for kind, a in zip(kinds, args):
        v = 255 if a == 'none' else int(a, 0)
        if kind == 'i' and v >= 2 ** 31:
            v -= 2 ** 32                # flags may be written as unsigned hex
        out += struct.pack({'b': '<B', 'h': '<h', 'i': '<i'}[kind], v)
    return out


def encode_tasks(tasks):
    """tasks: list of byte strings, task i = i-th. Byte 0 is not read by the code."""
    return b'\0' + b''.join(struct.pack('<h', len(t)) + t for t in tasks)


def read_tasks(items, where):
    """items: (n, words) lines after 'task K' headers; returns the task list."""
    tasks = {}
    cur = None
    for n, w in items:
        if w[0] == 'task':
            cur = tasks.setdefault(int(w[1]), [])
        else:
            cur.append(encode_op(w, '%s:%d' % (where, n)))
    if tasks and sorted(tasks) != list(range(len(tasks))):
        fail(where, 'task numbers have gaps')
    return [b''.join(tasks[i]) for i in range(len(tasks))]


def make_intro():
    path = os.path.join(DATA, 'tasks', 'intro.txt')
    bank = encode_tasks(read_tasks([(n, l.split()) for n, l in lines_of(path)], path))
    write('12', pack([b''] * 8 + [bank]))


# ---- levels -------------------------------------------------------------------------------

def read_legend():
    path = os.path.join(DATA, 'levels', 'legend.txt')
    legend = {'tile': {}, 'coll': {}}
    for n, line in lines_of(path):
        kind, ch, value = line.split()[:3]
        legend[kind][ch] = int(value, 0)
    return legend


def grid(rows, table, where):
    if not rows or any(len(r) != len(rows[0]) for r in rows):
        fail(where, 'rows must all have the same length')
    try:
        return len(rows[0]), len(rows), bytes(table[c] & 255 for r in rows for c in r)
    except KeyError as e:
        fail(where, 'character %s is not in legend.txt' % e)


def make_level(path, legend):
    blocks = {}
    cur = None
    with open(path, encoding='utf-8') as f:
        for n, raw in enumerate(f, 1):
            line = raw.rstrip('\n')
            text = line.split('#', 1)[0].rstrip()
            if text in ('layer0', 'layer1', 'collision', 'objects', 'tasks'):
                cur = blocks.setdefault(text, [])
            elif text.strip():
                if cur is None:
                    fail('%s:%d' % (path, n), 'text before the first block')
                cur.append((n, text.strip()))
    for name in ('layer0', 'layer1', 'collision', 'objects'):
        if name not in blocks:
            fail(path, 'block "%s" is missing' % name)

    layers = []
    for name in ('layer0', 'layer1'):
        cols, rows, tiles = grid([t for _, t in blocks[name]], legend['tile'], '%s %s' % (path, name))
        layers.append((struct.pack('<hh', cols, rows), tiles, bytes(len(tiles))))
    ccols, crows, coll = grid([t for _, t in blocks['collision']], legend['coll'], path + ' collision')
    if (ccols, crows) != struct.unpack('<hh', layers[1][0]):
        fail(path, 'collision map and layer 1 differ in size')

    script = b''
    ids = set()

    def record(where, *fields):
        if fields[1] in ids:
            fail(where, 'id %d is used twice' % fields[1])
        ids.add(fields[1])
        return bytes([len(fields)]) + struct.pack('<%dh' % len(fields), *fields)

    for n, text in blocks['objects']:
        where = '%s:%d' % (path, n)
        w = text.split()
        if w[0] == 'obj':                       # obj TYPE ID X Y TIMER [PARAMS...]
            script += record(where, *(int(x, 0) for x in w[1:]))
        elif w[0] == 'player':                  # player TYPE ID X Y FACING
            t, i, x, y, facing = (int(v) for v in w[1:6])
            script += record(where, t, i, x, y, 0, facing)
        elif w[0] == 'path':                    # path ID FLAGS x,y[:flags] ...
            head, flags = int(w[1]), int(w[2], 0)
            points = []
            for p in w[3:]:
                xy, _, pf = p.partition(':')
                x, y = (int(v) for v in xy.split(','))
                points.append((x, y, int(pf, 0) if pf else 0))
            if len(points) < 2:
                fail(where, 'a path needs at least two points')
            script += record(where, 100, head, points[0][0], points[0][1], flags, head + 1)
            for k, (x, y, pf) in enumerate(points):
                nxt = head + k + 2 if k + 1 < len(points) else -1
                script += record(where, 101, head + 1 + k, x, y, pf, nxt)
        elif w[0] == 'region':                  # region ID X Y W H
            i, x, y, rw, rh = (int(v) for v in w[1:6])
            script += record(where, 105, i, x, y, 0, rw, rh)
        else:
            fail(where, 'unknown object line')
    if len(script) >= 32768:
        fail(path, 'the script must stay under 32768 bytes')

    tasks = read_tasks([(n, t.split()) for n, t in blocks.get('tasks', [])], path)
    return [script, encode_tasks(tasks)] + list(layers[0]) + list(layers[1]) + [coll]


def make_levels():
    legend = read_legend()
    entries = []
    for level in range(11):
        entries += make_level(os.path.join(DATA, 'levels', 'level%02d.txt' % level), legend)
    write('6', pack(entries))


# ---- images -------------------------------------------------------------------------------

def blank_png(w, h, rgb):
    def chunk(kind, body):
        return struct.pack('>I', len(body)) + kind + body + struct.pack('>I', zlib.crc32(kind + body) & 0xffffffff)
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def main():
    os.makedirs(OUT, exist_ok=True)
    ids = make_strings()
    make_sprites()
    make_sounds()
    make_intro()
    make_levels()
    write('icon.png', blank_png(16, 16, (255, 255, 255)))
    write('new.png', blank_png(32, 16, (255, 255, 255)))
    print('wrote %s (%d strings)' % (OUT, len(ids)))


if __name__ == '__main__':
    main()
