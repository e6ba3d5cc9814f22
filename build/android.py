#!/usr/bin/env python3
"""Android steps of the Maven build, which Maven itself can't do.

  android.py unpack <android-libs/target>
      unpacks each copied AAR: its classes.jar and libs/*.jar into target/classes (META-INF/*.kotlin_module kept), its
      res/, AndroidManifest.xml and R.txt into target/aar-res/<name>/, with the fixes Debian's aapt needs.
  android.py aapt <android-libs/target> <src/main> <app/target>
      runs aapt once for the app and every library package: R.java into target/generated-sources/r, the resource
      apk into target/resources.ap_, and the test_config.properties through which Robolectric finds them.
"""
import os, re, shutil, subprocess, sys, zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'online.galvivio.runner'


def unpack(target):
    classes = os.path.join(target, 'classes')
    res_root = os.path.join(target, 'aar-res')
    shutil.rmtree(res_root, ignore_errors=True)
    os.makedirs(classes, exist_ok=True)
    aars = os.path.join(target, 'aars')
    for name in sorted(os.listdir(aars)):
        if not name.endswith('.aar'):
            continue
        out = os.path.join(res_root, name[:-4])
        os.makedirs(out)
        with zipfile.ZipFile(os.path.join(aars, name)) as aar:
            for entry in aar.namelist():
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    jar_path = os.path.join(out, 'jar.tmp')
                    with open(jar_path, 'wb') as f:
                        f.write(aar.read(entry))
                    with zipfile.ZipFile(jar_path) as jar:
                        jar.extractall(classes, [n for n in jar.namelist() if not n.endswith('MANIFEST.MF')])
                    os.remove(jar_path)
                elif entry in ('AndroidManifest.xml', 'R.txt') or (entry.startswith('res/') and not entry.endswith('/')):
                    dest = os.path.join(out, entry)
                    os.makedirs(os.path.dirname(dest), exist_ok=True)
                    data = aar.read(entry)
                    if entry.startswith('res/values') and entry.endswith('.xml'):
                        text = data.decode('utf-8')
                        text = re.sub(r'<id name="([^"]*)"\s*/>', r'<item type="id" name="\1"/>', text)
                        text = '\n'.join(l for l in text.split('\n') if 'android:lStar' not in l)
                        data = text.encode('utf-8')
                    with open(dest, 'wb') as f:
                        f.write(data)


def aapt(libs_target, main, target):
    gen = os.path.join(target, 'generated-sources', 'r')
    shutil.rmtree(gen, ignore_errors=True)
    os.makedirs(gen)
    manifest = os.path.join(main, 'AndroidManifest.xml')
    apk = os.path.join(target, 'resources.ap_')
    cmd = ['aapt', 'package', '-f', '-m', '-J', gen, '-M', manifest, '-S', os.path.join(main, 'res')]
    packages = []
    res_root = os.path.join(libs_target, 'aar-res')
    for name in sorted(os.listdir(res_root)):
        lib = os.path.join(res_root, name)
        if os.path.isdir(os.path.join(lib, 'res')):
            cmd += ['-S', os.path.join(lib, 'res')]
        r_txt = os.path.join(lib, 'R.txt')
        if os.path.isfile(r_txt) and os.path.getsize(r_txt) > 0:
            with open(os.path.join(lib, 'AndroidManifest.xml'), encoding='utf-8') as f:
                package = re.search(r'package="([^"]+)"', f.read()).group(1)
            if package not in packages and package != APP_PACKAGE:
                packages.append(package)
    cmd += ['--auto-add-overlay', '--extra-packages', ':'.join(packages), '-I', FRAMEWORK_RES, '-F', apk]
    subprocess.run(cmd, check=True)
    config_dir = os.path.join(target, 'test-classes', 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write(f'android_merged_manifest={os.path.abspath(manifest)}\n'
                f'android_resource_apk={os.path.abspath(apk)}\n'
                f'android_custom_package={APP_PACKAGE}\n')


if __name__ == '__main__':
    {'unpack': unpack, 'aapt': aapt}[sys.argv[1]](*sys.argv[2:])
