#!/usr/bin/env python3
"""Stand-in for https://updates.example/, DosShell's update server, which cannot be had here.

A static HTTPS file server for version.json and the APK, for tests and tries only:
  serve.py DIR --setup [KEYTOOL]  makes DIR/key.pem and DIR/cert.pem for updates.example (openssl)
                                  and DIR/truststore.jks trusting it (keytool), unless already there
  serve.py DIR [PORT]             serves DIR/www on 127.0.0.1:PORT (443), prints "ready" and
                                  stops when its standard input closes
The JVM reaches it through -Djdk.net.hosts.file=stubs/update-server/hosts and
-Djavax.net.ssl.trustStore=DIR/truststore.jks (pom.xml), so Updater's URL stays as written.
"""
import functools
import http.server
import os
import ssl
import subprocess
import sys
import threading

root = sys.argv[1]
key, cert, store = (os.path.join(root, name) for name in ("key.pem", "cert.pem", "truststore.jks"))

if sys.argv[2:3] == ["--setup"]:
    if not os.path.exists(store):
        os.makedirs(root, exist_ok=True)
        subprocess.run(["openssl", "req", "-x509", "-newkey", "rsa:2048", "-nodes", "-days", "3650",
                        "-subj", "/CN=updates.example", "-addext", "subjectAltName=DNS:updates.example",
                        "-keyout", key, "-out", cert], check=True, capture_output=True)
        subprocess.run([sys.argv[3] if len(sys.argv) > 3 else "keytool", "-importcert", "-noprompt",
                        "-alias", "updates.example", "-file", cert, "-keystore", store,
                        "-storetype", "JKS", "-storepass", "changeit"], check=True, capture_output=True)
    sys.exit()

www = os.path.join(root, "www")
os.makedirs(www, exist_ok=True)
server = http.server.ThreadingHTTPServer(
    ("127.0.0.1", int(sys.argv[2]) if len(sys.argv) > 2 else 443),
    functools.partial(http.server.SimpleHTTPRequestHandler, directory=www))
context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
context.load_cert_chain(cert, key)
server.socket = context.wrap_socket(server.socket, server_side=True)
threading.Thread(target=lambda: (sys.stdin.read(), server.shutdown()), daemon=True).start()
print("ready", flush=True)
server.serve_forever()
