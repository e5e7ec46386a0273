"""Puts android:lStar back into the ColorStateListItem styleable of every generated R.java.
fix-aar-values.py drops it because Debian's aapt links against an older framework, but
androidx.core's compiled ColorStateListInflaterCompat reads R.styleable.ColorStateListItem_android_lStar,
so without it every compat colour state list (SwitchCompat's thumb and track) fails to inflate.
The attribute id is android.R.attr.lStar (API 31); the array stays sorted by id."""
import pathlib, re, sys

LSTAR = '0x01010647'
for f in pathlib.Path(sys.argv[1]).rglob('R.java'):
    text = orig = f.read_text()
    m = re.search(r'(public static (?:final )?int\[\] ColorStateListItem = \{\s*)([^}]*)\}', text)
    if not m or 'ColorStateListItem_android_lStar' in text:
        continue
    ids = [i.strip() for i in m.group(2).split(',') if i.strip()]
    ids.append(LSTAR)
    ids.sort(key=lambda i: int(i, 16))
    pos = ids.index(LSTAR)
    text = text[:m.start(2)] + ', '.join(ids) + '\n        ' + text[m.end(2):]

    def shift(n):
        return lambda a: a.group(1) + str(int(a.group(2)) + 1 if int(a.group(2)) >= pos else int(a.group(2))) + ';'
    text = re.sub(r'(public static (?:final )?int ColorStateListItem_\w+ = )(\d+);', lambda a: shift(0)(a), text)
    final = 'final ' if 'public static final int ColorStateListItem_' in text else ''
    text = re.sub(r'(public static (?:final )?int ColorStateListItem_android_alpha = \d+;)',
                  r'\1\n        public static %sint ColorStateListItem_android_lStar = %d;' % (final, pos), text)
    if text != orig:
        f.write_text(text)
