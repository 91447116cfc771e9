#!/usr/bin/env python3
"""The Android part of the Maven build, run in generate-sources.

Maven puts no AAR on a class path, so this unpacks each copied AAR's classes into
target/classes, runs Debian's aapt (v1) once over the app's and the libraries'
resources, hands the app's R sources to the compilers, compiles the libraries' R
into target/classes and writes the test_config.properties Robolectric reads.

Usage: android_resources.py <target directory>
"""
import glob
import os
import re
import shutil
import subprocess
import sys
import zipfile

FRAMEWORK_RES = '/usr/share/android-framework-res/framework-res.apk'
APP_PACKAGE = 'com.jalsavel.dora.town.cn'
# Packages of the project's own code that name an R class of their own.
PROJECT_R_PACKAGES = [
    'com.taptap.payment.checkout',
    'com.taptap.payment.core',
    'com.taptap.payment.protocol',
    'com.taptap.payment.alipaycn',
]

target = os.path.abspath(sys.argv[1])
basedir = os.getcwd()
classes = os.path.join(target, 'classes')
generated_r = os.path.join(target, 'generated-sources', 'r')
library_r = os.path.join(target, 'library-r')
library_res = os.path.join(target, 'aar-res')
manifest = os.path.join(basedir, 'src', 'main', 'AndroidManifest.xml')
app_res = os.path.join(basedir, 'src', 'main', 'res')
assets = os.path.join(basedir, 'src', 'main', 'assets')
resource_apk = os.path.join(target, 'resources.ap_')


def unpack_jar(data, into):
    import io
    with zipfile.ZipFile(io.BytesIO(data)) as jar:
        for entry in jar.infolist():
            if not entry.is_dir() and entry.filename != 'META-INF/MANIFEST.MF':
                jar.extract(entry, into)


ATTR = re.compile(r'<attr\b[^>]*?/>|<attr\b[^>]*?>.*?</attr>', re.S)
STYLEABLE = re.compile(r'(<declare-styleable\b[^>]*>)(.*?)(</declare-styleable>)', re.S)
NAME = re.compile(r'\bname\s*=\s*"([^"]+)"')


def fix_styleable(match):
    seen = set()

    def fix_attr(attr):
        name = NAME.search(attr.group(0)).group(1)
        if name in seen:
            return ''
        seen.add(name)
        if name.startswith('android:'):
            return '<attr name="%s"/>' % name
        return attr.group(0)

    return match.group(1) + ATTR.sub(fix_attr, match.group(2)) + match.group(3)


def fix_values(text):
    """Rewrites the three things aapt v1 rejects in a library's values files."""
    text = re.sub(r'<id(\s+name=)', r'<item type="id"\1', text)
    text = text.replace('</id>', '</item>')
    return STYLEABLE.sub(fix_styleable, text)


def unpack_aars():
    packages = []
    res_dirs = []
    shutil.rmtree(library_res, ignore_errors=True)
    for aar in sorted(glob.glob(os.path.join(target, 'aars', '*.aar'))):
        name = os.path.basename(aar)[:-4]
        with zipfile.ZipFile(aar) as zf:
            names = zf.namelist()
            for entry in names:
                if entry == 'classes.jar' or (entry.startswith('libs/') and entry.endswith('.jar')):
                    unpack_jar(zf.read(entry), classes)
            res_entries = [n for n in names if n.startswith('res/') and not n.endswith('/')]
            if res_entries:
                out = os.path.join(library_res, name)
                for entry in res_entries:
                    zf.extract(entry, out)
                res_dirs.append(os.path.join(out, 'res'))
            if 'AndroidManifest.xml' in names:
                found = re.search(r'package\s*=\s*"([^"]+)"', zf.read('AndroidManifest.xml').decode('utf-8'))
                if found and res_entries:
                    packages.append(found.group(1))
    for values in glob.glob(os.path.join(library_res, '*', 'res', 'values*', '*.xml')):
        with open(values, encoding='utf-8') as f:
            text = f.read()
        fixed = fix_values(text)
        if fixed != text:
            with open(values, 'w', encoding='utf-8') as f:
                f.write(fixed)
    return packages, res_dirs


def run_aapt(library_packages, res_dirs):
    shutil.rmtree(generated_r, ignore_errors=True)
    os.makedirs(generated_r)
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '-M', manifest]
    if os.path.isdir(app_res):
        cmd += ['-S', app_res]
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    for res in res_dirs:
        cmd += ['-S', res]
    extra = PROJECT_R_PACKAGES + [p for p in library_packages if p != APP_PACKAGE]
    cmd += ['-I', FRAMEWORK_RES, '-J', generated_r, '-F', resource_apk,
            '--extra-packages', ':'.join(dict.fromkeys(extra))]
    subprocess.run(cmd, check=True)


def compile_library_r():
    """Moves every R that is not the project's out of the sources and compiles it."""
    own = {p.replace('.', os.sep) for p in PROJECT_R_PACKAGES + [APP_PACKAGE]}
    shutil.rmtree(library_r, ignore_errors=True)
    sources = []
    for r_java in glob.glob(os.path.join(generated_r, '**', 'R.java'), recursive=True):
        package_dir = os.path.relpath(os.path.dirname(r_java), generated_r)
        if package_dir in own:
            continue
        moved = os.path.join(library_r, package_dir, 'R.java')
        os.makedirs(os.path.dirname(moved), exist_ok=True)
        shutil.move(r_java, moved)
        sources.append(moved)
    if sources:
        subprocess.run(['javac', '-nowarn', '--release', '17', '-d', classes] + sources, check=True)


def write_test_config():
    config_dir = os.path.join(classes, 'com', 'android', 'tools')
    os.makedirs(config_dir, exist_ok=True)
    with open(os.path.join(config_dir, 'test_config.properties'), 'w') as f:
        f.write('android_resource_apk=%s\n' % resource_apk)
        f.write('android_merged_manifest=%s\n' % manifest)
        f.write('android_merged_assets=%s\n' % assets)
        f.write('android_custom_package=%s\n' % APP_PACKAGE)


def main():
    os.makedirs(classes, exist_ok=True)
    packages, res_dirs = unpack_aars()
    run_aapt(packages, res_dirs)
    compile_library_r()
    write_test_config()


if __name__ == '__main__':
    main()
