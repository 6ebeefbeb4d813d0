#!/usr/bin/env python3
"""Expand tools/deps.txt into the flat dependency list between the LOCK markers of pom.xml.
androidx POMs (generated from Gradle metadata) are lossy for Maven: runtime deps on aar-only modules lack
<type>aar</type> (Maven then wants a .jar that does not exist), hard ranges like [1.11.4] clash, Maven's
nearest-wins picks old versions where Gradle picks the highest, and Kotlin-Multiplatform root artifacts
(e.g. androidx.compose.ui:ui) hold only metadata. So the graph is collected here (dependency:tree, no
binaries), every G:A gets the highest version requested anywhere (POM <dependencyManagement> blocks and
bom: lines count as constraints, force: lines win), KMP roots are replaced by their -android/-jvm variant,
and each artifact is written explicitly with a wildcard exclusion. Run: python3 tools/lock.py"""
import os, re, subprocess, sys, tempfile, xml.etree.ElementTree as ET
ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__))); M2 = os.path.expanduser('~/.m2/repository')
def vkey(v):
    m = re.match(r'^([\d.]+)(?:-([A-Za-z]+)\.?(\d*))?', v) or re.match('()()()', '')
    nums = [int(x) for x in (m.group(1) or '0').strip('.').split('.') if x] + [0] * 6
    return nums[:6], {'alpha': 1, 'beta': 2, 'rc': 3}.get((m.group(2) or '').lower(), 9 if not m.group(2) else 0), int(m.group(3) or 0)
seeds, boms, keep, forced = [], [], set(), {}
for line in open(os.path.join(ROOT, 'tools/deps.txt')):
    p = line.split('#')[0].strip().split(':')
    if p == ['']: continue
    if p[0] == 'bom': boms.append(tuple(p[1:4]))
    elif p[0] == 'force': forced[(p[1], p[2])] = p[3]
    else:
        seeds.append((p[0], p[1], p[2], 'test' if 'test' in p[3:] else 'compile'))
        if 'transitive' in p[3:]: keep.add((p[0], p[1]))
def pom_info(g, a, v):
    f = os.path.join(M2, g.replace('.', '/'), a, v, f'{a}-{v}.pom')
    if not os.path.exists(f): return None, [], []
    ns = {'m': 'http://maven.apache.org/POM/4.0.0'}; t = ET.parse(f).getroot(); x = lambda d, k, dflt='': d.findtext('m:' + k, dflt, ns)
    return (x(t, 'packaging', 'jar'), [(x(d, 'groupId'), x(d, 'artifactId'), x(d, 'version')) for d in t.findall('m:dependencyManagement/m:dependencies/m:dependency', ns)],
            [(x(d, 'groupId'), x(d, 'artifactId')) for d in t.findall('m:dependencies/m:dependency', ns)])
NODE = re.compile(r'([\w.\-]+):([\w.\-]+):(jar|aar|pom):([^:\s]+):(\w+)')
work, pins = tempfile.mkdtemp(), {}
def tree():
    dm = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>{t}</dependency>'
                 for (g, a), v in sorted(pins.items()) for t in ('', '<type>aar</type>'))
    ds = ''.join(f'<dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{pins.get((g, a), v)}</version><scope>{s}</scope></dependency>' for g, a, v, s in seeds)
    open(os.path.join(work, 'pom.xml'), 'w').write('<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion><groupId>x</groupId>'
        f'<artifactId>x</artifactId><version>1</version><dependencyManagement><dependencies>{dm}</dependencies></dependencyManagement><dependencies>{ds}</dependencies></project>')
    r = subprocess.run(['mvn', '-B', 'org.apache.maven.plugins:maven-dependency-plugin:3.8.1:tree', '-Dverbose'], capture_output=True, text=True, cwd=work)
    if r.returncode == 0: return [l for l in r.stdout.splitlines() if re.match(r'\[INFO\] [|+\\ ]*[+\\]- ', l)], True
    m = re.search(r'Could not resolve version conflict among \[(.*?)\] ->', r.stdout)   # clashing hard ranges
    if not m: sys.exit(r.stdout[-3000:])
    return ['[INFO] +- %s:%s:%s:%s:compile' % tuple(x.strip('[]').split(',')[0] if i == 3 else x for i, x in enumerate(p.split(' -> ')[-1].split(':')[:4]))
            for p in re.split(r', (?=[\w.\-]+:[\w.\-]+:\w+:[^ ]+ ->)', m.group(1))], False
for it in range(40):
    lines, ok = tree(); req = {}
    for l in lines:
        if (m := NODE.search(l)):
            req.setdefault(m.group(1, 2), set()).update({m.group(4)} | set(re.findall(r'(?:conflict with|managed from) \[?([^\],;)\s]+)', l)))
    for bg, ba, bv in boms:
        subprocess.run(['mvn', '-B', '-q', 'dependency:get', f'-Dartifact={bg}:{ba}:{bv}:pom', '-Dtransitive=false'], cwd=work)
        for cg, ca, cv in pom_info(bg, ba, bv)[1]:
            for a2 in (ca, ca + '-android', ca + '-jvm'):
                if (cg, a2) in req: req[(cg, a2)].add(cv)
    if ok:
        for l in lines:
            if (m := NODE.search(l)) and '(' + m.group(0) not in l:
                for cg, ca, cv in pom_info(m.group(1), m.group(2), m.group(4))[1]:
                    if (cg, ca) in req and cv and not cv.startswith('$'): req[(cg, ca)].add(cv.strip('[]'))
    changed = False
    for ga, vs in req.items():
        if ga[0] == 'org.robolectric' or ga == ('org.jetbrains.kotlin', 'kotlin-stdlib'): continue
        best = forced.get(ga) or max(vs, key=vkey)
        if ga not in pins or (ga not in forced and vkey(pins[ga]) < vkey(best)): pins[ga] = best; changed = True
    print(f'pass {it}: {len(pins)} pins', file=sys.stderr)
    if ok and not changed: break
final, top = {}, None
for l in lines:
    if not (m := NODE.search(l)): continue
    if re.match(r'\[INFO\] [+\\]- ', l): top = m.group(1, 2)
    g, a, t, v, s = m.groups()
    if '(' + m.group(0) in l or top in keep or (g, a) in keep or a.startswith('kotlin-stdlib') or (g, a) == ('org.jetbrains', 'annotations'): continue
    final[(g, a)] = 'compile' if s in ('compile', 'runtime') or final.get((g, a)) == 'compile' else 'test'
out = []
for (g, a), s in sorted(final.items()):
    v = pins.get((g, a)) or next(x[2] for x in seeds if x[:2] == (g, a)); pk, _, deps = pom_info(g, a, v)
    if any(dg == g and da in (a + '-android', a + '-jvm') for dg, da in deps): continue   # KMP root: metadata only
    out.append(f'    <dependency><groupId>{g}</groupId><artifactId>{a}</artifactId><version>{v}</version>' + ('<type>aar</type>' if pk == 'aar' else '')
               + ('<scope>test</scope>' if s == 'test' else '') + '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>')
pom = open(os.path.join(ROOT, 'pom.xml')).read(); head, rest = pom.split('<!-- LOCK-BEGIN'); tail = rest.split('<!-- LOCK-END -->')[1]
open(os.path.join(ROOT, 'pom.xml'), 'w').write(head + '<!-- LOCK-BEGIN: generated by tools/lock.py from tools/deps.txt; do not edit by hand -->\n'
    + '\n'.join(out) + '\n    <!-- LOCK-END -->' + tail)
print(f'{len(out)} locked dependencies written', file=sys.stderr)
