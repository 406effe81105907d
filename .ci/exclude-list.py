# Exclude-list tools for the Jointo pom.
#   python3 .ci/exclude-list.py REPO loop [--from-scratch]   compile, put every file with an error on the list, repeat until clean
#   python3 .ci/exclude-list.py REPO try FILE...              take FILEs (paths as in the list, e.g. com/dorviren/jointo/X.kt) off, then loop
#   python3 .ci/exclude-list.py REPO write                    rewrite the pom's lists grouped by part
import re,subprocess,sys,os,time
repo=os.path.abspath(sys.argv[1]); cmd=sys.argv[2]; args=sys.argv[3:]
os.chdir(repo)
AREAS=[
 ('Self-check suites and in-app tests', r'(SelfTest|Selftest|Test\b|Test\.\d|TestKt|Golden|Checks\b|Bench)'),
 ('MCP server and tools', r'Mcp'),
 ('3D layer, 3D modes and motion capture', r'(^scene3d/|Scene3D|Mocap|Gl3D|Mixamo|Catalog3D|Library3D|Import3D|Assimp|Humanoid|3D)'),
 ('Speech, voice and sound effects', r'^(Tts|Stt|Speech|Voice|Sfx|Subtitle|Whisper|Transcri)'),
 ('Music studio, musician and DJ', r'(^instruments/|^(Music|Musician|Dj|Beat|Piano|Mix|Instrument|Midi|Synth|Session|Automation|Notes|Gm|Loudness|Drum|Chord|Sampler|Arp|Metronome|Loop|Peak|Wave|Audio|Sound|Mc|M[A-Z]))'),
 ('Slides: edit, present, export, PPTX', r'^(Slide|Present|Pptx|Deck)'),
 ('Documents and PDF tools', r'^(Doc|Pdf|Business|Office|Chart|Font|Sign|Stamp|Qr|Invoice|Compan|Brand|Amount|Para|Table|Form|Page|Customer|Icon|Watermark)'),
 ('Export, film editor and recording studio', r'^(Export|Film|Record|Rec[A-Z]|Video|Clip|Shot|Overlay|Renderer|Render|Gif|Apng|Webm|Mp4|YouTube|Screen|Cam[A-Z]|Cameras|Encode|Decode|Transcod|Caption)'),
 ('Cloud, account, sharing, classes, collaboration, updates', r'^(Cloud|Collab|Share|Account|Class|Assign|Update|Api|Licens|Auth|Pro\b|Pro\.|Submission|Invite|Room|Sync|Backup|Fire|Remote|Lan|Phone)'),
 ('Studio editor', r'^(Studio|Anim|Arrange|Align|Bubble|Path|Puppet|Element|Canva|Photo|Camera|Fx|Light|Layer|Frame|Timeline|Tl|Template|History|Desk|Character|Char|Skin|Pad|A11y|Text|Editor|Lane|Onion|Reframe|Stick|Walk|Key|Motion|Pose|Bone|Rig|Shape|Scene|World|Parallax|Bg|Project|Story|Look|Smart|Particle|Effect|Shortcut|Tool|Canvas|Selection|Clone|Group|Undo|Ops|Op[A-Z]|Hub|Thumb)'),
 ('Start, window, home screen and its pages', r'^(Main|Home|Onboarding|Guide|Lesson|App|Window|Root|Start|Hub|Nav|Kill|Close|WinPrefs|About|Splash|Menu|Mega|Recent|Visible)'),
 ('Classes most files need: gfx, icons, UI kit, i18n, shared models', r'.'),
]
def area(f):
    b=f.replace('com/dorviren/jointo/','')
    for name,rx in AREAS:
        if re.search(rx,b): return name
def read():
    s=open('pom.xml').read()
    m=re.search(r'<!--EXCLUDES-->(.*?)</excludes>',s,re.S)
    return set(re.findall(r'<exclude>([^<]+)</exclude>',m.group(1)))
def write(ex):
    s=open('pom.xml').read()
    groups={}
    for f in ex: groups.setdefault(area(f),[]).append(f)
    body=''
    for name,_ in AREAS:
        if name in groups:
            body+='\n                    <!-- %s -->'%name
            body+=''.join('\n                    <exclude>%s</exclude>'%f for f in sorted(groups[name]))
    s=re.sub(r'<!--EXCLUDES-->.*?(\n\s*</excludes>)', lambda m:'<!--EXCLUDES-->'+body+m.group(1), s, flags=re.S)
    open('pom.xml','w').write(s)
def loop(ex):
    for r in range(40):
        write(ex); t=time.time()
        # stale classes of files now excluded would hide their absence from the files that use them
        subprocess.run('rm -rf target/classes',shell=True)
        p=subprocess.run('mvn -B -q -o compile',shell=True,capture_output=True,text=True)
        out=p.stdout+p.stderr
        open(os.path.join(repo,'target','last-compile.log') if os.path.isdir('target') else '/dev/null','w').write(out)
        if os.path.isdir('target'): open(os.path.join(repo,'target','round-%d.log'%r),'w').write(out)
        bad=set()
        for m in re.finditer(r'file://%s/target/sources/main/(\S+?\.(?:kt|java)):\d+'%re.escape(repo),out):
            bad.add(m.group(1))
        for m in re.finditer(r'^\[ERROR\] %s/target/sources/main/(\S+?\.java):\['%re.escape(repo),out,re.M):
            bad.add(m.group(1))
        print('round',r,'files with errors',len(bad),'%ds'%(time.time()-t),flush=True)
        if not bad:
            if p.returncode!=0: print('BUILD FAILED without file errors:\n'+out[-4000:]); sys.exit(1)
            break
        ex|=bad
    write(ex); print('excluded: %d'%len(ex))
ex=read()
if cmd=='write': write(ex)
elif cmd=='loop':
    if '--from-scratch' in args: ex=set()
    loop(ex)
elif cmd=='try':
    for f in args: ex.discard(f)
    loop(ex)
