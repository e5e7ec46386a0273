"""Rewrites an unpacked AAR's res/values*/*.xml into what Debian's aapt (v1) reads: <id name/> as
<item type="id"/>, forward @id/ in layouts as @+id/, <macro> inlined where used, no repeated attrs in a styleable, and no android:
attributes or folders newer than the framework that aapt links against."""
import re, shutil, sys, pathlib

NEWER = ('lStar', 'fontVariationSettings', 'ttcIndex')
res = pathlib.Path(sys.argv[1])
for d in res.iterdir():
    if re.search(r'-v(3\d)', d.name):  # resources for API 30 and later
        shutil.rmtree(d)
files = sorted(res.glob('values*/*.xml'))
macros = {}
for f in files:
    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', f.read_text()):
        macros[name] = value.strip()
for f in sorted(res.glob('*/*.xml')):
    text = orig = f.read_text()
    if f.parent.name.startswith('values'):
        text = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', text)
        text = re.sub(r'\s*<macro name="[^"]+">[^<]*</macro>', '', text)
        text = re.sub(r'\s*<attr name="android:(%s)"\s*/>' % '|'.join(NEWER), '', text)

        def dedupe(m):
            seen = set()
            def keep(a):
                if a.group(1) in seen:
                    return ''
                seen.add(a.group(1))
                return a.group(0)
            return re.sub(r'\s*<attr (?:format="[^"]*" )?name="([^"]+)"[^>]*/>', keep, m.group(0))
        text = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, text, flags=re.S)
        text = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen" format="fraction">\2</item>', text)
        text = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', text)
    elif f.parent.name.startswith('layout'):
        text = text.replace('"@id/', '"@+id/')  # ids that a layout names before it declares them
    text = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), m.group(0)), text)
    if text != orig:
        f.write_text(text)
