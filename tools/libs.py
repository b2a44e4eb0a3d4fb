#!/usr/bin/env python3
"""Puts the Android libraries (AARs and the jars they bring) where pom.xml reads them.

Maven puts no AAR on a class path and reads their POMs' AAR dependencies as jars, so this
computes the closure of tools/libs.txt the way Gradle does (the highest version wins, each
artifact's packaging read from its own POM), fetches it with plain Maven, and writes
target/libs/<group>_<artifact>.jar (an AAR's classes.jar), target/aar/<group>_<artifact>/
(its res/ and manifest, for aapt) and target/libs/classpath.txt.
"""
import os, re, shutil, subprocess, sys, zipfile, xml.etree.ElementTree as ET

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
REPO = os.path.expanduser('~/.m2/repository')
OUT = os.path.join(ROOT, 'target', 'libs')
AAR = os.path.join(ROOT, 'target', 'aar')
SKIP = ('org.jetbrains.kotlin', 'com.android.support')


def path(g, a, v, ext):
    return os.path.join(REPO, *g.split('.'), a, v, f'{a}-{v}.{ext}')


def mvn_fetch(deps, goal):
    body = ''.join(
        f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>'
        f'<type>{t}</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId>'
        f'</exclusion></exclusions></dependency>' for g, a, v, t in deps)
    os.makedirs(os.path.join(ROOT, 'target', 'fetch'), exist_ok=True)
    pom = os.path.join(ROOT, 'target', 'fetch', 'pom.xml')
    with open(pom, 'w') as f:
        f.write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
                '<groupId>fetch</groupId><artifactId>fetch</artifactId><version>1</version>'
                f'<packaging>pom</packaging><dependencies>{body}</dependencies></project>')
    subprocess.run(['mvn', '-q', '-B', '-f', pom, goal], check=True)


def strip(tag):
    return tag.split('}')[-1]


def child(el, name):
    for c in el:
        if strip(c.tag) == name:
            return c
    return None


def text(el, name, default=None):
    c = child(el, name)
    return c.text.strip() if c is not None and c.text else default


class Pom:
    cache = {}

    @classmethod
    def load(cls, g, a, v):
        key = (g, a, v)
        if key not in cls.cache:
            cls.cache[key] = Pom(g, a, v)
        return cls.cache[key]

    def __init__(self, g, a, v):
        root = ET.parse(path(g, a, v, 'pom')).getroot()
        self.packaging = text(root, 'packaging', 'jar')
        parent = child(root, 'parent')
        self.parent = None
        self.props = {'project.version': v, 'version': v, 'project.groupId': g}
        self.managed = {}
        if parent is not None:
            pg, pa, pv = text(parent, 'groupId'), text(parent, 'artifactId'), text(parent, 'version')
            if os.path.exists(path(pg, pa, pv, 'pom')):
                self.parent = Pom.load(pg, pa, pv)
                self.props = {**self.parent.props, **self.props}
                self.managed = dict(self.parent.managed)
            self.props['project.parent.version'] = pv
        props = child(root, 'properties')
        for p in (props if props is not None else []):
            self.props[strip(p.tag)] = (p.text or '').strip()
        dm = child(root, 'dependencyManagement')
        for d in self.deps_of(child(dm, 'dependencies') if dm is not None else None):
            self.managed[(d[0], d[1])] = d[2]
        self.deps = [d for d in self.deps_of(child(root, 'dependencies'))
                     if d[3] in ('compile', 'runtime') and not d[4]]

    def sub(self, s):
        for _ in range(5):
            s = re.sub(r'\$\{([^}]+)\}', lambda m: self.props.get(m.group(1), m.group(0)), s)
        return s

    def deps_of(self, deps):
        for d in (deps if deps is not None else []):
            g, a = self.sub(text(d, 'groupId')), self.sub(text(d, 'artifactId'))
            v = text(d, 'version')
            v = self.sub(v) if v else self.managed.get((g, a))
            yield g, a, v, text(d, 'scope', 'compile'), text(d, 'optional') == 'true'


def vkey(v):
    return [(0, int(p)) if p.isdigit() else (-1, p) for p in re.split(r'[.\-]', v)]


def closure(top):
    chosen = {}
    todo = list(top)
    while todo:
        best = {}
        for g, a, v in todo:
            if vkey(v) > vkey(best.get((g, a), chosen.get((g, a), '-1'))):
                best[(g, a)] = v
        todo = [(g, a, v) for (g, a), v in best.items()]
        missing = {(g, a, v) for g, a, v in todo if not os.path.exists(path(g, a, v, 'pom'))}
        if missing:
            mvn_fetch([(g, a, v, 'pom') for g, a, v in sorted(missing)], 'dependency:resolve')
        nxt = []
        for g, a, v in todo:
            chosen[(g, a)] = v
            for dg, da, dv, _, _ in Pom.load(g, a, v).deps:
                if dv and dg not in SKIP:
                    nxt.append((dg, da, re.sub(r'[\[\]()]', '', dv).split(',')[0]))
        todo = nxt
    return chosen


def fix_values(res):
    """Rewrites what Debian's aapt (v1, API 29) can't read in newer libraries' values."""
    dirs = sorted(os.listdir(res)) if os.path.isdir(res) else []
    for d in [d for d in dirs if int((re.findall(r'-v(\d+)$', d) or ['0'])[0]) > 29]:
        shutil.rmtree(os.path.join(res, d))
        dirs.remove(d)
    macros = {}
    for d in dirs:
        for fn in os.listdir(os.path.join(res, d)) if d.startswith('values') else []:
            s = open(os.path.join(res, d, fn), encoding='utf-8').read()
            macros.update(re.findall(r'<macro name="([^"]+)">([^<]*)</macro>', s))
    for d in dirs:
        for fn in os.listdir(os.path.join(res, d)):
            f = os.path.join(res, d, fn)
            if not fn.endswith('.xml'):
                continue
            s = open(f, encoding='utf-8').read()
            s = re.sub(r'@macro/([\w.]+)', lambda m: macros[m.group(1)], s)
            if d.startswith('layout'):
                s = s.replace('"@id/', '"@+id/')
            s = re.sub(r'<attr format="[^"]*" name="(android:[^"]+)"', r'<attr name="\1"', s)
            s = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', s)
            s = re.sub(r'<dimen name="([^"]+)">([\d.]+%)</dimen>', r'<item name="\1" type="dimen">\2</item>', s)
            s = re.sub(r'<macro\b.*?</macro>', '', s, flags=re.S)
            s = re.sub(r'\s*<(attr|item) name="android:(%s)"(/>|>[^<]*</item>)' % '|'.join(NEW_ATTRS), '', s)
            seen = set()

            def dedupe(m):
                body = re.sub(r'\s*<attr name="(android:[^"]+)"/>',
                              lambda a: '' if a.group(1) in seen or seen.add(a.group(1)) else a.group(0), m.group(0))
                seen.clear()
                return body
            s = re.sub(r'<declare-styleable.*?</declare-styleable>', dedupe, s, flags=re.S)
            open(f, 'w', encoding='utf-8').write(s)


NEW_ATTRS = ['lStar']

# Gradle's Jetifier, in short: libraries built against the old support library name its classes
# (android/support/...); the app ships AndroidX, so those names are rewritten to the AndroidX
# classes that replaced them. Only the rules the libraries here need; a name whose AndroidX class
# is not on the class path stays as it was.
JETIFIER_RULES = [
    (b'android/support/v4/view/', b'androidx/core/view/'),
    (b'android/support/v4/widget/ScrollerCompat', b'androidx/core/widget/ScrollerCompat'),
    (b'android/support/v7/widget/RecyclerView', b'androidx/recyclerview/widget/RecyclerView'),
    (b'android/support/annotation/', b'androidx/annotation/'),
]
CP_SIZES = {3: 4, 4: 4, 5: 8, 6: 8, 7: 2, 8: 2, 9: 4, 10: 4, 11: 4, 12: 4, 15: 3, 16: 2, 17: 4, 18: 4, 19: 2, 20: 2}


def jetify_class(data, known):
    """The class file with its constant pool's support-library class names rewritten."""
    def rename(m):
        name = m.group(0)
        for old, new in JETIFIER_RULES:
            if name.startswith(old):
                moved = new + name[len(old):]
                return moved if moved.split(b'$')[0] in known else name
        return name
    out, pos = [data[:10]], 10
    count = int.from_bytes(data[8:10], 'big')
    i = 1
    while i < count:
        tag = data[pos]
        if tag == 1:
            n = int.from_bytes(data[pos + 1:pos + 3], 'big')
            text = re.sub(rb'android/support/[\w/$]+', rename, data[pos + 3:pos + 3 + n])
            out.append(bytes([1]) + len(text).to_bytes(2, 'big') + text)
            pos += 3 + n
        else:
            out.append(data[pos:pos + 1 + CP_SIZES[tag]])
            pos += 1 + CP_SIZES[tag]
            i += 1 if tag in (5, 6) else 0
        i += 1
    out.append(data[pos:])
    return b''.join(out)


def jetify(jars):
    """Rewrites, in place, the jars whose classes name support-library classes AndroidX replaced."""
    known = set()
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            known.update(n[:-6].encode() for n in z.namelist() if n.endswith('.class'))
    for jar in jars:
        with zipfile.ZipFile(jar) as z:
            entries = [(info, z.read(info)) for info in z.infolist()]
        changed = [(info, jetify_class(d, known) if info.filename.endswith('.class') and b'android/support/' in d else d)
                   for info, d in entries]
        if all(a[1] == b[1] for a, b in zip(entries, changed)):
            continue
        with zipfile.ZipFile(jar + '.tmp', 'w', zipfile.ZIP_DEFLATED) as z:
            for info, d in changed:
                z.writestr(info, d)
        os.replace(jar + '.tmp', jar)
    open(os.path.join(OUT, 'jetified'), 'w').close()


def main():
    top = [tuple(l.split(':')) for l in open(os.path.join(ROOT, 'tools', 'libs.txt')).read().split()]
    done = os.path.join(OUT, 'classpath.txt')
    if os.path.exists(done) and os.path.getmtime(done) > os.path.getmtime(os.path.join(ROOT, 'tools', 'libs.txt')):
        if not os.path.exists(os.path.join(OUT, 'jetified')):
            jetify(open(done).read().split())
        return
    chosen = closure(top)
    arts = []
    for (g, a), v in sorted(chosen.items()):
        pk = Pom.load(g, a, v).packaging
        arts.append((g, a, v, 'aar' if pk == 'aar' else 'jar'))
    mvn_fetch(arts, 'dependency:resolve')
    os.makedirs(OUT, exist_ok=True)
    jars = []
    for g, a, v, t in arts:
        name = f'{g}_{a}'
        src = path(g, a, v, t)
        if t == 'jar':
            dst = os.path.join(OUT, name + '.jar')
            with open(src, 'rb') as i, open(dst, 'wb') as o:
                o.write(i.read())
            jars.append(dst)
            continue
        with zipfile.ZipFile(src) as z:
            z.extractall(os.path.join(AAR, name))
        fix_values(os.path.join(AAR, name, 'res'))
        cj = os.path.join(AAR, name, 'classes.jar')
        if os.path.exists(cj):
            dst = os.path.join(OUT, name + '.jar')
            os.replace(cj, dst)
            jars.append(dst)
    jetify(jars)
    with open(done, 'w') as f:
        f.write('\n'.join(jars) + '\n')
    print(f'libs: {len(arts)} artifacts, {len(jars)} jars', file=sys.stderr)


if __name__ == '__main__':
    main()
