# Writes src/main/resources/$check: for each text naming a resource ("id /path"), a record of
# short id, unsigned short checksum, mode byte, exact flag; ended by id -1. Data files: mode 0
# (byte sum, exact); images: mode 1 (length, at most). Run it after changing a listed resource.
import struct,re,os
os.chdir(os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources'))
names={}
for line in open('texts',encoding='utf-8'):
    m=re.match(r'(\d+) (/\S+)$',line.strip())
    if m: names[int(m.group(1))]=m.group(2)
out=b''
for i,n in sorted(names.items()):
    data=open(n[1:],'rb').read()
    if n.startswith('/img/'):
        out+=struct.pack('>hHBB',i,min(len(data),0xffff),1,0)
    else:
        out+=struct.pack('>hHBB',i,sum(data)&0xffff,0,1)
out+=struct.pack('>h',-1)
open('$check','wb').write(out)
print(len(names),'records')
