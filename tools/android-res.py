#!/usr/bin/env python3
"""android-res.py - the Android part of a Maven-only build (run by exec-maven-plugin in generate-sources).

Given the AAR files Maven resolved (two lists written by maven-dependency-plugin:build-classpath: main scope, and
all scopes), it:
  1. unzips each AAR once under OUT/aar/<name>/ (Maven's unpack goal has no 'aar' archiver);
  2. copies the classes of every AAR (classes.jar and libs/*.jar) into target/classes (main scope) or
     target/test-classes (test scope), so kotlinc, javac and Surefire all see them with no class path plumbing;
     META-INF/services files are concatenated, and a clash of other files is reported;
  3. writes a merged manifest: the app's AndroidManifest.xml plus the <application> components (activity, provider,
     receiver, service, ...) and <uses-permission> of every AAR manifest, ${applicationId} replaced, tools:* dropped.
     (Test-scope AARs are merged too: ui-test-manifest declares androidx.activity.ComponentActivity for
     createComposeRule(). This manifest is for Robolectric, not for an APK.)
  4. runs Debian's aapt (v1) once: -S app res first, then each AAR's res, --auto-add-overlay,
     -I framework-res.apk, --extra-packages for every AAR package (so androidx.compose.ui.R, androidx.core.R, ...
     exist), -J for R.java, -F for a resource APK (resources.arsc + binary manifest) that Robolectric loads;
  5. writes OUT/test-resources/com/android/tools/test_config.properties, which Robolectric reads from the test class
     path: android_merged_manifest, android_resource_apk, android_custom_package.
aapt v1 (Debian's, Android 10) reads each AAR's res/ from a fixed-up copy under OUT/res/: aapt2's <id name="x"/>
shorthand becomes <item type="id" name="x"/>, and android: attributes that framework-res.apk (API 29) does not know
(androidx.core's android:lStar, API 31) are taken out of their <declare-styleable>; after aapt, R.java gets them back
(ID read from the android-all jar with javap, array re-sorted, indexes recomputed), so R.styleable.X_android_lStar
exists. Every step is skipped when its inputs did not change.
"""
import argparse, hashlib, os, re, shutil, subprocess, sys, zipfile
import xml.etree.ElementTree as ET

ANDROID_NS = 'http://schemas.android.com/apk/res/android'
TOOLS_NS = 'http://schemas.android.com/tools'
ap = argparse.ArgumentParser()
ap.add_argument('--package', required=True)
ap.add_argument('--manifest', required=True)
ap.add_argument('--res', required=True)
ap.add_argument('--framework', default='/usr/share/android-framework-res/framework-res.apk')
ap.add_argument('--main-aars', required=True, help='file with the main-scope AAR paths, joined by the path separator')
ap.add_argument('--all-aars', required=True, help='same, all scopes')
ap.add_argument('--classes', required=True)
ap.add_argument('--test-classes', required=True)
ap.add_argument('--r-java', required=True)
ap.add_argument('--out', required=True)
ap.add_argument('--aapt', default='aapt')
ap.add_argument('--android-jar', help='android-all jar: IDs of android:attrs newer than --framework (e.g. android:lStar)')
ap.add_argument('--max-api', type=int, default=0,
                help='drop AAR res folders qualified -vN with N above this (default: keep all)')
a = ap.parse_args()
os.makedirs(a.out, exist_ok=True)


def read_list(f):
    s = open(f).read().strip()
    return [p for p in s.split(os.pathsep) if p] if s else []


main_aars = read_list(a.main_aars)
all_aars = read_list(a.all_aars)
test_aars = [p for p in all_aars if p not in set(main_aars)]


def aar_name(p):  # .../<group dirs>/<artifact>/<version>/<artifact>-<version>.aar -> <last group dir>.<artifact>-<version>
    parts = os.path.normpath(p).split(os.sep)
    return f'{parts[-4]}.{parts[-3]}-{parts[-2]}'


def stamp_of(paths):
    h = hashlib.sha1()
    for p in paths:
        st = os.stat(p); h.update(f'{p}:{st.st_size}:{int(st.st_mtime)}\n'.encode())
    return h.hexdigest()


# 1. unzip each AAR once
aar_dirs = {}
for p in all_aars:
    d = os.path.join(a.out, 'aar', aar_name(p)); aar_dirs[p] = d
    st = os.path.join(d, '.stamp'); want = stamp_of([p])
    if os.path.exists(st) and open(st).read() == want: continue
    shutil.rmtree(d, ignore_errors=True); os.makedirs(d)
    with zipfile.ZipFile(p) as z: z.extractall(d)
    open(st, 'w').write(want)


# 2. AAR classes into the output folders
def copy_classes(aars, dest, label):
    sentinel = os.path.join(dest, 'META-INF', f'aar-classes-{label}.stamp')
    want = stamp_of(aars)
    if os.path.exists(sentinel) and open(sentinel).read() == want: return
    os.makedirs(dest, exist_ok=True)
    owner = {}; services = {}; clashes = []
    for p in aars:
        d = aar_dirs[p]
        jars = [os.path.join(d, 'classes.jar')] if os.path.exists(os.path.join(d, 'classes.jar')) else []
        libs = os.path.join(d, 'libs')
        if os.path.isdir(libs): jars += [os.path.join(libs, j) for j in sorted(os.listdir(libs)) if j.endswith('.jar')]
        for j in jars:
            with zipfile.ZipFile(j) as z:
                for e in z.infolist():
                    n = e.filename
                    if e.is_dir() or n in ('META-INF/MANIFEST.MF', 'module-info.class') or n.startswith('META-INF/versions/'):
                        continue
                    data = z.read(n)
                    if n.startswith('META-INF/services/'):
                        services.setdefault(n, []).append(data); continue
                    if n in owner and owner[n][1] != hashlib.sha1(data).digest():
                        clashes.append(f'{n}: {owner[n][0]} and {aar_name(p)}'); continue
                    owner[n] = (aar_name(p), hashlib.sha1(data).digest())
                    t = os.path.join(dest, n); os.makedirs(os.path.dirname(t), exist_ok=True)
                    with open(t, 'wb') as f: f.write(data)
    for n, parts in services.items():
        t = os.path.join(dest, n); os.makedirs(os.path.dirname(t), exist_ok=True)
        with open(t, 'wb') as f: f.write(b'\n'.join(x.rstrip(b'\n') for x in parts) + b'\n')
    for c in clashes: print(f'android-res: WARNING same file, different content, first kept: {c}')
    os.makedirs(os.path.dirname(sentinel), exist_ok=True); open(sentinel, 'w').write(want)
    print(f'android-res: classes of {len(aars)} {label} AARs -> {dest} ({len(owner)} files)')


copy_classes(main_aars, a.classes, 'main')
copy_classes(test_aars, a.test_classes, 'test')

# 3. merged manifest
ET.register_namespace('android', ANDROID_NS)
ET.register_namespace('tools', TOOLS_NS)
app_root = ET.fromstring(open(a.manifest, encoding='utf-8').read().replace('${applicationId}', a.package)); app_tree = ET.ElementTree(app_root)
app_el = app_root.find('application')
if app_el is None: app_el = ET.SubElement(app_root, 'application')
A = lambda n: f'{{{ANDROID_NS}}}{n}'


def strip_tools(el):
    for k in [k for k in el.attrib if k.startswith(f'{{{TOOLS_NS}}}')]: del el.attrib[k]
    for c in list(el):
        if c.get(f'{{{TOOLS_NS}}}node') == 'remove': el.remove(c)
        else: strip_tools(c)


def key(el): return (el.tag, el.get(A('name')))


have = {key(c) for c in app_el} | {key(c) for c in app_root if c.tag in ('uses-permission', 'permission')}
packages = []
for p in all_aars:
    mf = os.path.join(aar_dirs[p], 'AndroidManifest.xml')
    if not os.path.exists(mf): continue
    text = open(mf, encoding='utf-8').read().replace('${applicationId}', a.package)
    root = ET.fromstring(text)
    pkg = root.get('package')
    if pkg and pkg not in packages: packages.append(pkg)
    for c in root:
        if c.tag in ('uses-permission', 'permission') and key(c) not in have:
            strip_tools(c); app_root.insert(0, c); have.add(key(c))
    lib_app = root.find('application')
    for c in (lib_app if lib_app is not None else []):
        if c.tag in ('activity', 'activity-alias', 'provider', 'receiver', 'service', 'uses-library', 'meta-data'):
            if key(c) in have:
                # merge <meta-data> children (e.g. androidx.startup's InitializationProvider lists initializers)
                mine = next(x for x in app_el if key(x) == key(c))
                names = {key(x) for x in mine}
                for cc in c:
                    if key(cc) not in names: strip_tools(cc); mine.append(cc)
                continue
            strip_tools(c); app_el.append(c); have.add(key(c))
merged = os.path.join(a.out, 'AndroidManifest.xml')
app_tree.write(merged, encoding='utf-8', xml_declaration=True)

# 4. aapt: filtered copies of AAR res folders, then one 'aapt package'
max_api = a.max_api or 10**6
res_root = os.path.join(a.out, 'res')
res_dirs = []
dropped = []
all_stamp = stamp_of(all_aars) + f'{max_api}'
res_stamp = os.path.join(res_root, '.stamp')
fresh = not (os.path.exists(res_stamp) and open(res_stamp).read() == all_stamp)
if fresh: shutil.rmtree(res_root, ignore_errors=True)
for p in all_aars:
    src = os.path.join(aar_dirs[p], 'res')
    if not os.path.isdir(src) or not any(os.scandir(src)): continue
    dst = os.path.join(res_root, aar_name(p)); res_dirs.append(dst)
    if not fresh: continue
    for q in sorted(os.listdir(src)):
        v = re.search(r'-v(\d+)(-|$)', q)
        if v and int(v.group(1)) > max_api:
            dropped.append(f'{aar_name(p)}/res/{q}'); continue
        shutil.copytree(os.path.join(src, q), os.path.join(dst, q))
        if q == 'values' or q.startswith('values-'):
            for fn in os.listdir(os.path.join(dst, q)):
                fp = os.path.join(dst, q, fn); t = open(fp, encoding='utf-8').read()
                # aapt2 shorthand that aapt v1 rejects: <id name="x"/>  ->  <item type="id" name="x"/>
                t2 = re.sub(r'<id(\s)', r'<item type="id"\1', t).replace('</id>', '</item>')
                if t2 != t: open(fp, 'w', encoding='utf-8').write(t2)
    os.makedirs(dst, exist_ok=True)
# android: attributes that framework-res.apk does not define (newer API levels, e.g. android:lStar of API 31) make
# aapt v1 fail. They are taken out of <declare-styleable>s (and out of XML files); R.java is patched after aapt.
late_attrs_file = os.path.join(res_root, 'late-attrs.txt')
if fresh:
    fw_attrs = set(re.findall(r'spec resource 0x0101[0-9a-f]{4} android:attr/(\w+)', subprocess.run(
        [a.aapt, 'dump', 'resources', a.framework], capture_output=True, text=True).stdout))
    late = set()   # (styleable, attr)
    for p in all_aars:
        dst = os.path.join(res_root, aar_name(p))
        for dp, _, fns in os.walk(dst):
            for fn in fns:
                if not fn.endswith('.xml'): continue
                fp = os.path.join(dp, fn); t = open(fp, encoding='utf-8').read(); t0 = t
                def drop_decl(m):
                    body = m.group(2)
                    for x in re.findall(r'<attr\s+name="android:(\w+)"\s*/>', body):
                        if x not in fw_attrs:
                            late.add((m.group(1), x)); body = re.sub(r'<attr\s+name="android:' + x + r'"\s*/>', '', body)
                    return m.group(0).replace(m.group(2), body)
                t = re.sub(r'<declare-styleable\s+name="(\w+)"\s*>(.*?)</declare-styleable>', drop_decl, t, flags=re.S)
                for x in set(re.findall(r'\sandroid:(\w+)="', t)):
                    if x not in fw_attrs and x not in ('name',):
                        t = re.sub(r'\sandroid:' + x + r'="[^"]*"', '', t); print(f'android-res: dropped android:{x}= from {fp}')
                if t != t0: open(fp, 'w', encoding='utf-8').write(t)
    os.makedirs(res_root, exist_ok=True)
    open(late_attrs_file, 'w').write(''.join(f'{s_} {x}\n' for s_, x in sorted(late)))
    open(res_stamp, 'w').write(all_stamp)
    if dropped: print(f'android-res: dropped {len(dropped)} res folders for API > {max_api}: ' + ' '.join(dropped))

r_java = a.r_java; os.makedirs(r_java, exist_ok=True)
extra = [p for p in packages if p != a.package]
apk = os.path.join(a.out, 'resources.ap_')
cmd = [a.aapt, 'package', '-f', '--auto-add-overlay', '--no-crunch', '-m', '-J', r_java,
       '-M', merged, '-I', a.framework, '-F', apk, '-S', a.res]
for d in res_dirs: cmd += ['-S', d]
if extra: cmd += ['--extra-packages', ':'.join(extra)]
print('android-res: ' + ' '.join(cmd[:14]) + f' ... ({len(res_dirs)} AAR res folders, {len(extra)} extra packages)')
r = subprocess.run(cmd, capture_output=True, text=True)
if r.returncode != 0:
    sys.stderr.write(r.stdout + r.stderr); sys.exit(f'aapt failed ({r.returncode})')
if r.stderr.strip(): print('android-res: aapt said:\n' + '\n'.join(r.stderr.strip().splitlines()[:20]))

# R.java patch: put each dropped android:attr back into its styleable (array sorted by ID, indexes recomputed)
late = [l.split() for l in open(late_attrs_file).read().splitlines() if l.strip()]
if late:
    if not a.android_jar: sys.exit('android-res: --android-jar needed for the IDs of ' + ' '.join(x for _, x in late))
    jp = subprocess.run(['javap', '-constants', '-cp', a.android_jar, 'android.R$attr'], capture_output=True, text=True).stdout
    ids = {n: int(v) for n, v in re.findall(r'public static final int (\w+) = (-?\d+);', jp)}
    for dp, _, fns in os.walk(r_java):
        for fn in fns:
            if fn != 'R.java': continue
            fp = os.path.join(dp, fn); t = open(fp).read()
            for styleable, x in late:
                m = re.search(r'public static final int\[\] ' + styleable + r' = \{([^}]*)\};', t)
                if not m: continue
                old_ids = [int(v, 16) for v in re.findall(r'0x[0-9a-fA-F]+', m.group(1))]
                new_ids = sorted(old_ids + [ids[x]])
                t = t.replace(m.group(0), f'public static final int[] {styleable} = {{\n            ' +
                              ', '.join(f'0x{v:08x}' for v in new_ids) + '\n        };')
                def reindex(mm):
                    return f'public static final int {styleable}_{mm.group(1)} = {new_ids.index(old_ids[int(mm.group(2))])};'
                t = re.sub(r'public static final int ' + styleable + r'_(\w+) = (\d+);', reindex, t)
                t = t.replace(f'public static final int[] {styleable} = {{', f'public static final int {styleable}_android_{x} = '
                              f'{new_ids.index(ids[x])};\n        public static final int[] {styleable} = {{', 1)
            open(fp, 'w').write(t)
    print('android-res: R.java: put back ' + ' '.join(f'{s_}_android_{x}' for s_, x in late))

# 5. Robolectric's build-system properties
props_dir = os.path.join(a.out, 'test-resources', 'com', 'android', 'tools'); os.makedirs(props_dir, exist_ok=True)
with open(os.path.join(props_dir, 'test_config.properties'), 'w') as f:
    f.write(f'android_merged_manifest={os.path.abspath(merged)}\n'
            f'android_resource_apk={os.path.abspath(apk)}\n'
            f'android_custom_package={a.package}\n')
print(f'android-res: {apk}, R.java for {a.package} + {len(extra)} library packages, test_config.properties')
