#!/usr/bin/env python3
"""Stand-in for the app's web services (not the real server). It answers the app's /ws/ calls, the
/weblink/ pages and the files they link, computing each answer from data.json and its own state
(var/state.json; delete it to start afresh). HTTP (port 80) and HTTPS (port 443) both serve all four names,
HTTPS with a self-signed key made by keytool on first start.
Start: python3 stubs/server/server.py [--bind 127.0.0.1 --http-port 80 --https-port 443] [--make-cert]
App JVM: -Djdk.net.hosts.file=src/test/resources/hosts -Djavax.net.ssl.trustStore=stubs/server/var/stub.p12
  -Djavax.net.ssl.trustStorePassword=stubpass -Djavax.net.ssl.trustStoreType=PKCS12
"""
import argparse, html, json, os, random, re, shutil, ssl, struct, subprocess, threading, time, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
VAR = os.path.join(HERE, 'var')
UP = os.path.join(VAR, 'uploads')
PW = 'stubpass'
with open(os.path.join(HERE, 'data.json')) as f:
    DATA = json.load(f)
LOCK = threading.RLock()
OTPS = {}
RNG = random.SystemRandom()


def now():
    return time.strftime('%Y-%m-%d %H:%M:%S')


def load_state():
    p = os.path.join(VAR, 'state.json')
    if os.path.exists(p):
        with open(p) as f:
            return json.load(f)
    st = {'carpenters': {}, 'devices': {}, 'used': {}, 'ledger': {}, 'next_cid': 1}
    for c in DATA['carpenters']:
        c = dict(c)
        pts = c.pop('points', 0)
        st['carpenters'][c['cid']] = c
        st['ledger'][c['cid']] = [[now(), 'Opening balance', pts]] if pts else []
        st['next_cid'] = max(st['next_cid'], int(c['cid']) + 1)
    return st


def save():
    tmp = os.path.join(VAR, 'state.tmp')
    with open(tmp, 'w') as f:
        json.dump(S, f, indent=1)
    os.replace(tmp, os.path.join(VAR, 'state.json'))


def by_mobile(m):
    return next((c for c in S['carpenters'].values() if c['mobile'] == m), None)


def points(cid):
    return sum(e[2] for e in S['ledger'].get(cid, []))


def value(n):
    return '%.2f' % (n * DATA['point_value'])


def yes(msg, **kw):
    return dict(process_status='YES', process_message=msg, **kw)


def no(msg, **kw):
    return dict(process_status='NO', process_message=msg, **kw)


def upload_url(base, name):
    return base + '/files/u/' + name if name else ''


def ws_generate_otp_for_carpenter_login(p, base):
    m = p.get('mobile', '')
    if not by_mobile(m):
        return no('This mobile number is not registered')
    OTPS[m] = '%04d' % RNG.randrange(10000)
    print('SMS to %s: OTP %s' % (m, OTPS[m]), flush=True)
    return yes('OTP sent to %s' % m)


def ws_carpenter_login_with_otp(p, base):
    m = p.get('mobile', '')
    c = by_mobile(m)
    if not c or m not in OTPS or OTPS[m] != p.get('otp'):
        return no('Invalid OTP')
    del OTPS[m]
    S['devices'][p.get('device_id', '')] = c['cid']
    c.update({k: p.get(k, '') for k in ('registration_id', 'device_type', 'version_code')})
    save()
    return yes('Login successful', cid=c['cid'], c_name=c['name'], c_mobile=m, c_email=c.get('email', ''),
               c_image_url=upload_url(base, c.get('self_image_file')), e_points=str(points(c['cid'])),
               photo_id_type=c.get('photo_id_type', ''), photo_id_image_url=upload_url(base, c.get('photo_id_file')))


def ws_carpenter_reg_v3(p, base, files):
    m = p.get('mobile', '')
    if not p.get('name') or not re.fullmatch(r'\d{10}', m):
        return no('Please give a name and a 10-digit mobile number')
    if by_mobile(m):
        return no('This mobile number is already registered')
    cid = str(S['next_cid'])
    S['next_cid'] += 1
    c = {k: p.get(k, '') for k in ('name', 'mobile', 'address', 'city', 'pincode', 'sales_person_name')}
    c.update(cid=cid, email='', registered=now())
    os.makedirs(UP, exist_ok=True)
    for field, (fn, data) in files.items():
        c[field] = '%s_%s%s' % (cid, field, os.path.splitext(fn)[1] or '.jpg')
        with open(os.path.join(UP, c[field]), 'wb') as f:
            f.write(data)
    for field, kind in (('voter_card_front_side', 'Voter ID'), ('aadhar_card_front_side', 'Aadhaar')):
        if field in c:
            c.update(photo_id_type=kind, photo_id_file=c[field])
            break
    S['carpenters'][cid] = c
    S['ledger'][cid] = []
    save()
    return yes('Registration successful, you can log in with %s' % m)


def ws_check_app_version_for_carpenter(p, base):
    ver = DATA['android_app_version']
    if p.get('cid', '') not in S['carpenters']:
        return yes('', force_logout='YES', logout_message='Your account was not found, please log in again',
                   android_app_version=ver)
    return yes('', force_logout='NO', logout_message='', android_app_version=ver)


def ws_show_my_current_point(p, base):
    cid = p.get('cid', '')
    if cid not in S['carpenters']:
        return no('Unknown carpenter')
    n = points(cid)
    return yes('', current_point=str(n), current_value=value(n))


def ws_verify_qrcode_by_carpenter(p, base):
    cid = S['devices'].get(p.get('cid', ''))
    if cid not in S['carpenters']:
        return no('This device is not logged in')
    code = p.get('the_qrcode', '').strip()
    pts = DATA['qrcodes'].get(code)
    if pts is None:
        return no('This QR code is not valid')
    if code in S['used']:
        return no('This QR code has already been used')
    S['used'][code] = [cid, now()]
    S['ledger'].setdefault(cid, []).append([now(), 'QR code ' + code, pts])
    save()
    n = points(cid)
    return yes('%d points added to your account' % pts, current_point=str(n), current_value=value(n))


def gallery_details(p, base):
    years = {}
    for a in DATA['gallery']:
        years.setdefault(a['year'], []).extend(
            {'album_name': a['album_name'], 'album_id': a['album_id'], 'image_id': i, 'gallery_year': a['year'],
             'gallery_image_link': '%s/files/%s.png' % (base, i)} for i in a['images'])
    return yes('', gallery_details=json.dumps({y: json.dumps(v) for y, v in years.items()}))


def gallery_details_pdf(p, base):
    return yes('', gallery_details=[{'title': d['title'], 'pdf_link': '%s/files/%s.pdf' % (base, d['id'])}
                                    for d in DATA['pdfs']])


def page(title, body):
    return ('<!DOCTYPE html><html><head><meta charset="utf-8"><meta name="viewport" content="width=device-width">'
            '<title>%s</title></head><body><h3>%s</h3>%s</body></html>' % (title, title, body)).encode()


def weblink(name, p, posted):
    if name not in ('transaction_log_weblink.php', 'redeem_weblink.php'):
        return None
    cid = p.get('cid', '')
    c = S['carpenters'].get(cid)
    if not c:
        return page('Not found', '<p>Unknown carpenter.</p>')
    e = html.escape
    if name == 'transaction_log_weblink.php':
        rows, bal = '', 0
        for d, text, n in S['ledger'].get(cid, []):
            bal += n
            rows += '<tr><td>%s</td><td>%s</td><td>%+d</td><td>%d</td></tr>' % (d, e(text), n, bal)
        return page('Loyalty points of %s' % e(c['name']),
                    '<p>Balance: %d points (Rs %s)</p><table border="1"><tr><th>Date</th><th>Details</th>'
                    '<th>Points</th><th>Balance</th></tr>%s</table>' % (bal, value(bal), rows))
    msg = ''
    if posted:
        n, bal = int(p['points']) if p.get('points', '').isdigit() else 0, points(cid)
        if 0 < n <= bal:
            S['ledger'][cid].append([now(), 'Redeemed for Rs %s' % value(n), -n])
            save()
            msg = '<p>Redeemed %d points for Rs %s.</p>' % (n, value(n))
        else:
            msg = '<p>Enter between 1 and %d points.</p>' % bal
    bal = points(cid)
    return page('Redeem points', '%s<p>%s, you have %d points (Rs %s).</p><form method="post">'
                '<input name="points" type="number" min="1" max="%d"> <button>Redeem</button></form>'
                % (msg, e(c['name']), bal, value(bal), bal))


def png(seed):
    r, g, b = (zlib.crc32(seed.encode()) >> s & 255 for s in (0, 8, 16))
    w, h = 160, 120
    light, dark = bytes((r | 128, g | 128, b | 128)), bytes((r & 127, g & 127, b & 127))
    raw = b''.join(b'\0' + b''.join(dark if (x + y) // 16 % 2 else light for x in range(w)) for y in range(h))
    chunk = lambda t, d: struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d))
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))


def pdf(title, pages):
    title = re.sub(r'[^ -~]|[()\\]', '', title)
    objs = ['<< /Type /Catalog /Pages 2 0 R >>', '<< /Type /Pages /Kids [%s] /Count %d >>'
            % (' '.join('%d 0 R' % (4 + 2 * i) for i in range(pages)), pages),
            '<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>']
    for i in range(pages):
        text = 'BT /F1 24 Tf 72 720 Td (%s) Tj 0 -36 Td (Page %d of %d) Tj ET' % (title, i + 1, pages)
        objs += ['<< /Type /Page /Parent 2 0 R /MediaBox [0 0 612 792] /Contents %d 0 R '
                 '/Resources << /Font << /F1 3 0 R >> >> >>' % (5 + 2 * i),
                 '<< /Length %d >>\nstream\n%s\nendstream' % (len(text), text)]
    out, offs = '%PDF-1.4\n', []
    for i, o in enumerate(objs, 1):
        offs.append(len(out))
        out += '%d 0 obj\n%s\nendobj\n' % (i, o)
    xref = len(out)
    out += 'xref\n0 %d\n0000000000 65535 f \n' % (len(objs) + 1) + ''.join('%010d 00000 n \n' % o for o in offs)
    return (out + 'trailer\n<< /Size %d /Root 1 0 R >>\nstartxref\n%d\n%%%%EOF\n' % (len(objs) + 1, xref)).encode()


def file_bytes(name):
    stem, ext = os.path.splitext(name)
    if ext == '.png' and any(stem in a['images'] for a in DATA['gallery']):
        return 'image/png', png(stem)
    d = next((d for d in DATA['pdfs'] if d['id'] == stem), None)
    if ext == '.pdf' and d:
        return 'application/pdf', pdf(d['title'], d['pages'])
    return None, None


def multipart(body, ctype):
    bnd = b'--' + re.search(r'boundary="?([^";]+)', ctype).group(1).encode()
    fields, files = {}, {}
    for part in body.split(bnd)[1:-1]:
        head, _, data = part[2:].partition(b'\r\n\r\n')
        head, data = head.decode('utf-8', 'replace'), data[:-2]
        name, fn = re.search(r';\s*name="([^"]*)"', head), re.search(r'filename="([^"]*)"', head)
        if fn:
            files[name.group(1)] = (fn.group(1), data)
        elif name:
            fields[name.group(1)] = data.decode('utf-8', 'replace')
    return fields, files


WS = {f.__name__ + '.php': f for f in (ws_generate_otp_for_carpenter_login, ws_carpenter_login_with_otp,
                                       ws_carpenter_reg_v3, ws_check_app_version_for_carpenter,
                                       ws_show_my_current_point, ws_verify_qrcode_by_carpenter,
                                       gallery_details, gallery_details_pdf)}


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        self.serve(b'')

    def do_POST(self):
        if self.headers.get('Transfer-Encoding', '').lower() != 'chunked':
            return self.serve(self.rfile.read(int(self.headers.get('Content-Length') or 0)))
        body = b''
        while True:
            n = int(self.rfile.readline().split(b';')[0], 16)
            body += self.rfile.read(n)
            self.rfile.readline()
            if not n:
                return self.serve(body)

    def send(self, code, ctype, body):
        self.send_response(code)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def serve(self, body):
        url = urlsplit(self.path)
        p = {k: v[0] for k, v in parse_qs(url.query, keep_blank_values=True).items()}
        ctype, files = self.headers.get('Content-Type', ''), {}
        if ctype.startswith('multipart/form-data'):
            fields, files = multipart(body, ctype)
            p.update(fields)
        elif body:
            p.update({k: v[0] for k, v in parse_qs(body.decode('utf-8', 'replace'), keep_blank_values=True).items()})
        base = ('https://' if isinstance(self.connection, ssl.SSLSocket) else 'http://') + \
            self.headers.get('Host', 'app.example')
        parts = url.path.strip('/').split('/')
        with LOCK:
            if len(parts) == 2 and parts[0] == 'ws' and parts[1] in WS:
                f = WS[parts[1]]
                ans = f(p, base, files) if f is ws_carpenter_reg_v3 else f(p, base)
                return self.send(200, 'application/json', json.dumps(ans).encode())
            if len(parts) == 2 and parts[0] == 'weblink':
                out = weblink(parts[1], p, self.command == 'POST')
                if out:
                    return self.send(200, 'text/html; charset=utf-8', out)
            if len(parts) == 3 and parts[:2] == ['files', 'u'] and os.path.isfile(os.path.join(UP, parts[2])):
                with open(os.path.join(UP, parts[2]), 'rb') as f:
                    return self.send(200, 'image/jpeg', f.read())
            if len(parts) == 2 and parts[0] == 'files':
                t, data = file_bytes(parts[1])
                if t:
                    return self.send(200, t, data)
        self.send(404, 'text/plain', b'not found')


JAVA_PEM = ('import java.security.*;import java.util.*;import java.io.*;class PemOut{public static void main(String[] a)'
            'throws Exception{KeyStore k=KeyStore.getInstance("PKCS12");char[] p=a[1].toCharArray();'
            'k.load(new FileInputStream(a[0]),p);Base64.Encoder e=Base64.getMimeEncoder(64,"\\n".getBytes());'
            'System.out.println("-----BEGIN PRIVATE KEY-----\\n"+e.encodeToString(k.getKey("stub",p).getEncoded())+'
            '"\\n-----END PRIVATE KEY-----\\n-----BEGIN CERTIFICATE-----\\n"+'
            'e.encodeToString(k.getCertificate("stub").getEncoded())+"\\n-----END CERTIFICATE-----");}}')


def make_cert():
    os.makedirs(VAR, exist_ok=True)
    p12, pem = os.path.join(VAR, 'stub.p12'), os.path.join(VAR, 'stub.pem')
    if not os.path.exists(p12):
        subprocess.run(['keytool', '-genkeypair', '-keystore', p12, '-storetype', 'PKCS12', '-storepass', PW,
                        '-keypass', PW, '-alias', 'stub', '-keyalg', 'RSA', '-keysize', '2048', '-dname', 'CN=api.example',
                        '-ext', 'SAN=dns:api.example,dns:service.example,dns:app.example,dns:portal.example',
                        '-validity', '3650'], check=True)
    if not os.path.exists(pem) or os.path.getmtime(pem) < os.path.getmtime(p12):
        if shutil.which('openssl'):
            cmd = ['openssl', 'pkcs12', '-in', p12, '-nodes', '-passin', 'pass:' + PW]
        else:
            with open(os.path.join(VAR, 'PemOut.java'), 'w') as f:
                f.write(JAVA_PEM)
            cmd = ['java', os.path.join(VAR, 'PemOut.java'), p12, PW]
        out = subprocess.run(cmd, check=True, capture_output=True).stdout
        with open(os.open(pem, os.O_WRONLY | os.O_CREAT | os.O_TRUNC, 0o600), 'wb') as f:
            f.write(out)
    return pem


if __name__ == '__main__':
    ap = argparse.ArgumentParser(description='Stand-in for the app web services')
    ap.add_argument('--bind', default='127.0.0.1')
    ap.add_argument('--http-port', type=int, default=80)
    ap.add_argument('--https-port', type=int, default=443)
    ap.add_argument('--make-cert', action='store_true', help='only make the key and trust store, then exit')
    a = ap.parse_args()
    pem = make_cert()
    if a.make_cert:
        raise SystemExit(0)
    S = load_state()
    save()
    ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    ctx.load_cert_chain(pem)
    plain = ThreadingHTTPServer((a.bind, a.http_port), Handler)
    secure = ThreadingHTTPServer((a.bind, a.https_port), Handler)
    secure.socket = ctx.wrap_socket(secure.socket, server_side=True)
    threading.Thread(target=secure.serve_forever, daemon=True).start()
    print('Stand-in web services on http://%s:%d and https://%s:%d' % (a.bind, a.http_port, a.bind, a.https_port),
          flush=True)
    plain.serve_forever()
