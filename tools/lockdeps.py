#!/usr/bin/env python3
"""Resolve the androidx dependency graph the way Gradle would (highest version wins; a
POM's <dependencyManagement>, where androidx publishes its Gradle same-group version
constraints, raises the version of a module only if that module is in the graph) and write it
into pom.xml between the LOCKED-DEPS markers as a flat list: every androidx artifact
with its real type (aar/jar), its scope, and a wildcard exclusion (so Maven never walks
androidx POMs itself: they mix type-less references to AAR-only artifacts and
exact-version ranges that Maven cannot reconcile).

Non-androidx libraries reached from androidx POMs (guava, coroutines, ...) are emitted
as ordinary jar dependencies at the highest version seen, transitive resolution left on.
org.jetbrains.kotlin:* is left to the hand-written part of the pom.

Roots come from tools/deps.roots: lines "compile|test group:artifact:version".
POMs are fetched with `mvn dependency:get` (Maven's own client) into ~/.m2.
Dev-time tool only; the build itself does not run it.
"""
import os, re, subprocess, sys, xml.etree.ElementTree as ET
from concurrent.futures import ThreadPoolExecutor

HERE = os.path.dirname(os.path.abspath(__file__))
POM = os.path.join(HERE, '..', 'pom.xml')
M2 = os.path.expanduser('~/.m2/repository')
NS = '{http://maven.apache.org/POM/4.0.0}'


def vkey(v):
    parts = re.split(r'[.-]', v)
    out = []
    for p in parts:
        if p.isdigit():
            out.append((1, int(p), ''))
        else:  # alpha/beta/rc sort below release
            m = re.match(r'([a-z]+)(\d*)', p)
            rank = {'alpha': -3, 'beta': -2, 'rc': -1}.get(m.group(1) if m else p, -4)
            out.append((0, rank, int(m.group(2)) if m and m.group(2) else 0))
    return out + [(1, 0, '')] * (6 - len(out))


def pom_path(g, a, v):
    return os.path.join(M2, g.replace('.', '/'), a, v, f'{a}-{v}.pom')


def fetch(gav):
    g, a, v = gav
    if os.path.exists(pom_path(g, a, v)):
        return
    for _ in range(3):  # the registry refuses now and then: ask again
        subprocess.run(['mvn', '-q', 'dependency:get', f'-Dartifact={g}:{a}:{v}:pom',
                        '-Dtransitive=false'], cwd=os.path.expanduser('~'), stdout=subprocess.DEVNULL, stderr=subprocess.DEVNULL)
        if os.path.exists(pom_path(g, a, v)):
            return
    if not os.path.exists(pom_path(g, a, v)):
        sys.exit(f'cannot fetch POM {g}:{a}:{v}')


def parse(g, a, v):
    root = ET.parse(pom_path(g, a, v)).getroot()
    packaging = (root.findtext(NS + 'packaging') or 'jar').strip()
    managed = {}
    for d in root.findall(f'{NS}dependencyManagement/{NS}dependencies/{NS}dependency'):
        if d.findtext(NS + 'version') and (d.findtext(NS + 'scope') or '') != 'import':
            managed[(d.findtext(NS + 'groupId').strip(), d.findtext(NS + 'artifactId').strip())] = \
                re.sub(r'^[\[(]([^,\])]*).*$', r'\1', d.findtext(NS + 'version').strip())
    deps = []
    dl = root.find(NS + 'dependencies')
    for d in (dl if dl is not None else []):
        scope = (d.findtext(NS + 'scope') or 'compile').strip()
        if scope not in ('compile', 'runtime') or (d.findtext(NS + 'optional') or '').strip() == 'true':
            continue
        dk = (d.findtext(NS + 'groupId').strip(), d.findtext(NS + 'artifactId').strip())
        ver = (d.findtext(NS + 'version') or managed.get(dk) or '').strip()
        if not ver:
            print(f'warning: {g}:{a}:{v} -> {dk} has no version, skipped', file=sys.stderr)
            continue
        m = re.match(r'^[\[(]([^,\])]*)', ver)  # [1.9.4,1.9.4] / [1.0] / [1.2,) -> lower bound
        if m:
            ver = m.group(1)
        deps.append((d.findtext(NS + 'groupId').strip(), d.findtext(NS + 'artifactId').strip(), ver))
    return packaging, deps, managed


def main():
    roots = []
    for line in open(os.path.join(HERE, 'deps.roots')):
        line = line.split('#')[0].strip()
        if line:
            scope, coord = line.split()
            g, a, v = coord.split(':')
            roots.append((scope, g, a, v))
    best = {}      # g:a -> version (highest seen)
    for _, g, a, v in roots:
        k = (g, a)
        if k not in best or vkey(v) > vkey(best[k]):
            best[k] = v
    pool = ThreadPoolExecutor(4)
    while True:  # walk from the roots with current picks; restart whenever a pick rises
        changed = False
        info, scope_of, seen = {}, {}, set()
        frontier = [(s, g, a) for s, g, a, _ in roots]
        while frontier:
            todo = {(g, a, best[(g, a)]) for s, g, a in frontier if g.startswith('androidx.')}
            list(pool.map(fetch, [t for t in todo if t not in info]))
            nxt = []
            for s, g, a in frontier:
                key = (g, a, s)
                if key in seen:
                    continue
                seen.add(key)
                if scope_of.get((g, a)) != 'compile':
                    scope_of[(g, a)] = s
                if not g.startswith('androidx.'):
                    continue
                gav = (g, a, best[(g, a)])
                if gav not in info:
                    fetch(gav)  # its pick may have risen since this round's fetch
                    info[gav] = parse(*gav)
                for dg, da, dv in info[gav][1]:
                    if dg == 'org.jetbrains.kotlin':
                        continue
                    k = (dg, da)
                    if k not in best or vkey(dv) > vkey(best[k]):
                        best[k] = dv
                        changed = True
                    nxt.append((s, dg, da))
            frontier = nxt
        # Gradle-style alignment: androidx POMs carry their group's version constraints in
        # <dependencyManagement>; a constraint counts only for a module that is in the graph.
        for gav, (_, _, managed) in info.items():
            for k, cv in managed.items():
                if k in scope_of and k[0].startswith('androidx.') and vkey(cv) > vkey(best[k]):
                    best[k] = cv
                    changed = True
        if not changed:
            break
    text = open(POM).read()
    begin, end = '<!-- BEGIN LOCKED DEPS (tools/lockdeps.py) -->', '<!-- END LOCKED DEPS -->'
    i, j = text.index(begin) + len(begin), text.index(end)
    by_hand = text[:i] + text[j:]
    lines = []
    for (g, a), s in sorted(scope_of.items(), key=lambda kv: (kv[1] != 'compile', kv[0])):
        v = best[(g, a)]
        if g.startswith('androidx.'):
            packaging, deps, _ = info[(g, a, v)]
            # KMP root (ui -> ui-android, annotation -> annotation-jvm): metadata only, skip;
            # also an old pre-KMP root whose -android/-jvm successor is in the graph
            if any(dg == g and da in (a + '-android', a + '-jvm') for dg, da, _ in deps) or \
                    (g, a + '-android') in scope_of or (g, a + '-jvm') in scope_of:
                continue
            typ = '<type>aar</type>' if packaging == 'aar' else ''
            lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{typ}'
                         f'<scope>{s}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
        elif f'<groupId>{g}</groupId><artifactId>{a}</artifactId>' not in by_hand:
            lines.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version><scope>{s}</scope></dependency>')
        else:
            print(f'note: {g}:{a} (highest wanted {v}) is declared by hand in pom.xml', file=sys.stderr)
    text = text[:i] + '\n' + '\n'.join(lines) + '\n    ' + text[j:]
    open(POM, 'w').write(text)
    print(f'{len(lines)} locked dependencies written', file=sys.stderr)


if __name__ == '__main__':
    main()
