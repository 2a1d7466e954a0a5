#!/usr/bin/env python3
"""Stand-in for the client's tour server, which can't be had here.

Answers the GET calls the app's model classes make, computed from tour_data.json and media/ beside
this file: the language list, events (dates counted in days from today), news, articles and their
thumbnails, videos, and the language build zip (database.sql, dictionary.json, media).
Runs also take proxy-form request lines (GET http://tour.example/... HTTP/1.1), so the app's fixed
server URL reaches it through http.proxyHost/http.proxyPort.

    python3 stubs/tour_server.py [port]      (port 0 = any free one; prints the port it listens on)
"""
import datetime
import email.utils
import io
import json
import os
import re
import sys
import zipfile
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
DATA = os.path.join(HERE, 'tour_data.json')
MEDIA = os.path.join(HERE, 'media')
AUDIO = re.compile(r'^[^/]+/audios/(\d+)/')


def load():
    with open(DATA, encoding='utf-8') as f:
        return json.load(f)


def sql_value(value):
    if value is None:
        return 'NULL'
    if isinstance(value, int):
        return str(value)
    return "'" + str(value).replace("'", "''") + "'"


def database_sql(tables):
    """The script for Database.addDatabase: statements separated by a line holding |#|."""
    statements = []
    for name, table in tables.items():
        columns = ', '.join(table['columns'])
        statements.append('CREATE TABLE %s (%s)' % (name, columns))
        for row in table['rows']:
            statements.append('INSERT INTO %s (%s) VALUES (%s)' % (name, columns, ', '.join(map(sql_value, row))))
    return '\n|#|'.join(statements)


def media_paths(client):
    return [os.path.join(MEDIA, f) for f in list(client['media'].values()) + list(client['thumbnails'].values())]


class Handler(BaseHTTPRequestHandler):

    def do_GET(self):
        path = urlsplit(self.path).path
        data = load()
        routes = [
            (r'/api/getlang/(\d+)', self.languages),
            (r'/api/getEvents/(\d+)/(\d+)/all', self.events),
            (r'/api/getNews/(\d+)/1/(\d+)', lambda l: self.items(l, 'news')),
            (r'/api/getArticles/(\d+)/1/(\d+)', lambda l: self.items(l, 'articles')),
            (r'/api/getVideos/(\d+)/1/(\d+)', self.videos),
            (r'/files/client-(\d+)/thumbnails/([\w.-]+)', self.thumbnail),
            (r'/files/client-(\d+)/latest-release-build/audioguide-full-lang-(\d+)\.zip', self.build),
        ]
        for pattern, route in routes:
            match = re.fullmatch(pattern, path)
            if match and match.group(1) in data['clients']:
                self.client, self.client_id = data['clients'][match.group(1)], match.group(1)
                # a route answers False for an unknown language or file
                if route(*match.groups()[1:]) is not False:
                    return
        self.send(404, b'not found', 'text/plain')

    def send(self, status, body, kind, headers=()):
        self.send_response(status)
        self.send_header('Content-Type', kind)
        self.send_header('Content-Length', str(len(body)))
        for name, value in headers:
            self.send_header(name, value)
        self.end_headers()
        try:
            self.wfile.write(body)
        except (BrokenPipeError, ConnectionResetError):
            pass

    def json(self, value):
        self.send(200, json.dumps(value, ensure_ascii=False).encode('utf-8'), 'application/json; charset=utf-8')

    def texts(self, item, language):
        return item['texts'][language]

    def known(self, language):
        return language in self.client['dictionary']

    def languages(self):
        self.json(self.client['languages'])

    def events(self, language):
        if not self.known(language):
            return False
        today = datetime.date.today()
        self.json([dict(self.texts(e, language), id=e['id'], hash=e['hash'],
                        date_from=str(today + datetime.timedelta(days=e['from'])),
                        date_to=str(today + datetime.timedelta(days=e['to'])))
                   for e in self.client['events']])

    def items(self, language, kind):
        if not self.known(language):
            return False
        host = self.headers.get('Host') or 'tour.example'
        self.json([dict(self.texts(n, language), id=n['id'], hash=n['hash'],
                        thumbnail='http://%s/files/client-%s/thumbnails/%s' % (host, self.client_id, n['thumbnail']))
                   for n in self.client[kind]])

    def videos(self, language):
        if not self.known(language):
            return False
        self.json([dict(self.texts(v, language), id=v['id'], youtube_hash=v['youtube_hash'])
                   for v in self.client['videos']])

    def thumbnail(self, name):
        if name not in self.client['thumbnails']:
            return False
        with open(os.path.join(MEDIA, self.client['thumbnails'][name]), 'rb') as f:
            self.send(200, f.read(), 'image/png')

    def build(self, language):
        """The language build: every language's guide data, this language's texts and its media;
        the audio of other languages is left out."""
        if not self.known(language):
            return False
        out = io.BytesIO()
        with zipfile.ZipFile(out, 'w', zipfile.ZIP_DEFLATED) as zip:
            zip.writestr('database.sql', database_sql(self.client['tables']))
            zip.writestr('dictionary.json', json.dumps(self.client['dictionary'][language], ensure_ascii=False))
            for entry, source in self.client['media'].items():
                audio = AUDIO.match(entry)
                if audio is None or audio.group(1) == language:
                    zip.write(os.path.join(MEDIA, source), entry)
        modified = max(os.path.getmtime(p) for p in [DATA] + media_paths(self.client))
        self.send(200, out.getvalue(), 'application/zip',
                  [('Last-Modified', email.utils.formatdate(modified, usegmt=True))])

    def log_message(self, format, *args):
        pass


def main():
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8080
    server = ThreadingHTTPServer(('127.0.0.1', port), Handler)
    print(server.server_address[1], flush=True)
    server.serve_forever()


if __name__ == '__main__':
    main()
