#!/usr/bin/env python3
"""Replacement for the app's content server, which can't be had here.

Start: python3 stubs/content_server.py PORT CONTENT (PORT 0 takes a free one); it prints
"serving on http://localhost:PORT" once it listens. Every answer is computed, request by request,
from CONTENT/content.json and the image files beside it:
  GET /artists/<id>/chapters   that artist's chapters, a JSON array ([] for an unknown artist)
  GET /update?date=<date>      {"artist": [...], "chapter": [...]}, those added strictly after date
  GET /images/<file>           an image file of CONTENT (404 when it is missing)
Image file names in content.json become addresses on this server in every answer.
"""
import json
import os
import sys
import urllib.parse
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        parts = url.path.strip('/').split('/')
        if len(parts) == 2 and parts[0] == 'images':
            path = os.path.join(self.server.content, os.path.basename(parts[1]))
            if not os.path.isfile(path):
                return self.send_error(404)
            with open(path, 'rb') as image:
                return self.answer(image.read(), 'image/png')
        with open(os.path.join(self.server.content, 'content.json')) as file:
            content = json.load(file)
        images = 'http://%s/images/' % self.headers['Host']
        artists = [dict(artist, artist_thumbnail=images + artist['artist_thumbnail'])
                   for artist in content['artists']]
        chapters = [dict({key: value for key, value in chapter.items() if key != 'artworks'},
                         chapter_thumbnail=images + chapter['chapter_thumbnail'],
                         chapter_artworks=json.dumps([[images + name] for name in chapter['artworks']]))
                    for chapter in content['chapters']]
        if len(parts) == 3 and parts[0] == 'artists' and parts[2] == 'chapters':
            answer = [chapter for chapter in chapters if chapter['artist_id'] == parts[1]]
        elif parts == ['update']:
            date = urllib.parse.parse_qs(url.query).get('date', [''])[0]
            answer = {'artist': [artist for artist in artists if artist['date_added'] > date],
                      'chapter': [chapter for chapter in chapters if chapter['date_added'] > date]}
        else:
            return self.send_error(404)
        self.answer(json.dumps(answer).encode('utf-8'), 'application/json')

    def answer(self, body, content_type):
        self.send_response(200)
        self.send_header('Content-Type', content_type)
        self.send_header('Content-Length', str(len(body)))
        self.end_headers()
        self.wfile.write(body)


if __name__ == '__main__':
    server = ThreadingHTTPServer(('localhost', int(sys.argv[1])), Handler)
    server.content = sys.argv[2]
    print('serving on http://localhost:%d' % server.server_address[1], flush=True)
    server.serve_forever()
