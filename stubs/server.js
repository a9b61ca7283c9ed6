// Stand-in for the service's server, which can't be had here: a small socket.io pub/sub server on
// localhost that speaks the library's wire protocol (../../shared/DESIGN.md) for its tests and example.
// Usage: node server.js PORT COMMON_KEY SUBSCRIBE_KEY. A line "drop" on standard input cuts every
// connection and keeps the sessions; each ack a client sends is printed as "ack GUID".
const http = require('http');
const crypto = require('crypto');
const readline = require('readline');
const { Server } = require('socket.io');

const [port, commonKey, subscribeKey] = process.argv.slice(2);
const server = http.createServer();
const io = new Server(server);
const sessions = new Map(); // sid -> { sid, socket, userId, userData, channels }
const history = new Map(); // channel -> [{ time, content }], oldest first
const members = new Map(); // channel -> Map(socket id -> { id, data }), oldest first
const watchers = new Map(); // channel -> Set(socket) of presence subscribers
const entry = (map, key, make) => map.get(key) || map.set(key, make()).get(key);

function presence(channel, action, member) {
  const event = { time: Date.now(), action, channel, amount: entry(members, channel, () => new Map()).size, member };
  for (const watcher of entry(watchers, channel, () => new Set())) watcher.emit('PS_PRESENCE_EVENT', event);
}

io.on('connection', (socket) => {
  let session;
  const on = (event, handle) => socket.on(event, (params, ack) =>
    session ? handle(params, ack) : ack({ code: 401, resultCode: 401, content: 'Please authorize first' }));
  const join = (channel) => {
    const present = entry(members, channel, () => new Map());
    if (present.has(socket.id)) return;
    const member = { id: session.userId, data: session.userData };
    present.set(socket.id, member);
    presence(channel, 'join', member);
  };
  const leave = (channel) => {
    const present = entry(members, channel, () => new Map());
    const member = present.get(socket.id);
    if (member && present.delete(socket.id)) presence(channel, 'leave', member);
  };

  socket.on('authorize', (params, ack) => {
    const enablePublish = params.appkey === commonKey;
    if (!enablePublish && params.appkey !== subscribeKey) {
      return ack({ code: 401, resultCode: 401, content: `Invalid appkey: ${params.appkey}` });
    }
    session = sessions.get(params.sid) || { sid: crypto.randomUUID(), channels: new Set() };
    Object.assign(session, {
      socket, userId: params.userId, userData: params.userData ? JSON.parse(params.userData) : {},
    });
    sessions.set(session.sid, session);
    ack({ code: 200, sid: session.sid, enablePublish, enableSubscribe: true, sm: { sid: session.sid, t: Date.now() } });
  });

  on('publish', (params, ack) => {
    const time = Date.now();
    entry(history, params.channel, () => []).push({ time, content: params.content });
    const message = { t: time, a: params.q === 1, n: params.channel, c: params.content, i: params.guid };
    for (const { socket: receiver, channels } of sessions.values()) {
      if (channels.has(params.channel) && receiver.connected) receiver.emit('message', message);
    }
    ack({ code: 200, content: 'Published successfully.' });
  });

  socket.on('ack', (params) => console.log(`ack ${params.publishGuid}`));

  on('subscribe', (params, ack) => {
    for (const channel of params.channels) {
      session.channels.add(channel);
      if (params.presence && params.presence.enable) join(channel);
    }
    ack({ code: 200, content: 'Subscribed successfully.' });
  });

  on('unsubscribe', (params, ack) => {
    session.channels.delete(params.channel);
    leave(params.channel);
    ack({ code: 200, content: 'Unsubscribed successfully.' });
  });

  on('historyMessages', (params, ack) => {
    const messages = (history.get(params.channel) || []).filter((m) =>
      (params.start == null || m.time >= params.start) && (params.end == null || m.time <= params.end));
    ack({ code: 200, content: { messages: params.limit ? messages.slice(-params.limit) : messages } });
  });

  on('PUBSUB_PRESENCE_SUBSCRIBE', (params, ack) => {
    entry(watchers, params.channel, () => new Set()).add(socket);
    ack({ code: 200, content: 'Subscribed presence successfully.' });
  });

  on('PUBSUB_PRESENCE_UNSUBSCRIBE', (params, ack) => {
    entry(watchers, params.channel, () => new Set()).delete(socket);
    ack({ code: 200, content: 'Unsubscribed presence successfully.' });
  });

  on('PUBSUB_PRESENCE_HERENOW', (params, ack) => {
    const present = [...entry(members, params.channel, () => new Map()).values()].reverse();
    ack({ code: 200, content: { channel: params.channel, amount: present.length, members: present.slice(0, params.limit) } });
  });

  socket.on('disconnect', () => {
    for (const set of watchers.values()) set.delete(socket);
    for (const channel of members.keys()) leave(channel);
  });
});

// "drop" cuts every connection as a failing network does, with no closing handshake, whatever the
// transport, and the server forgets the sockets at once; the sessions stay.
const connections = new Set();
server.on('connection', (tcp) => {
  connections.add(tcp);
  tcp.on('close', () => connections.delete(tcp));
});
readline.createInterface({ input: process.stdin }).on('line', (line) => {
  if (line.trim() === 'drop') {
    for (const tcp of connections) tcp.destroy();
    io.disconnectSockets(true);
  }
});

server.listen(Number(port), '127.0.0.1', () => console.log(`stub server listening on ${port}`));
