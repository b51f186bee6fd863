// The app's backend on this machine: a real Parse Server on PostgreSQL, with its files on disk.
// On a new database (PARSE_SEED set) it seeds the records in seed/records.json; a value naming a
// file in seed/ is uploaded and becomes a Parse file (or its address, for Models1.Image), and
// Dolphins1.ModelId names a Models1 record by its key.
const fs = require('fs');
const path = require('path');
const { ParseServer } = require('parse-server');
const FSFilesAdapter = require('@parse/fs-files-adapter');

const port = Number(process.env.PARSE_PORT || 1337);
const serverURL = `http://127.0.0.1:${port}/parse`;
const appId = 'mydolphin';
const masterKey = 'mydolphin-master-key';
const seedDir = path.join(__dirname, 'seed');
const database = process.env.PARSE_DATABASE || 'mydolphin';

async function api(method, route, body, contentType = 'application/json') {
  const response = await fetch(serverURL + route, {
    method,
    headers: { 'X-Parse-Application-Id': appId, 'X-Parse-Master-Key': masterKey, 'Content-Type': contentType },
    body: Buffer.isBuffer(body) ? body : JSON.stringify(body),
  });
  const json = await response.json();
  if (!response.ok) throw new Error(`${method} ${route}: ${JSON.stringify(json)}`);
  return json;
}

async function seed() {
  const records = JSON.parse(fs.readFileSync(path.join(seedDir, 'records.json'), 'utf8'));
  const files = {};
  for (const name of fs.readdirSync(seedDir).filter((f) => f !== 'records.json')) {
    const type = name.endsWith('.png') ? 'image/png' : 'application/json';
    files[name] = await api('POST', `/files/${name}`, fs.readFileSync(path.join(seedDir, name)), type);
  }
  const models = {};
  for (const { key, ...model } of records.Models1) {
    model.Image = files[model.Image].url;
    models[key] = (await api('POST', '/classes/Models1', model)).objectId;
  }
  for (const [className, rows] of Object.entries(records)) {
    if (className === 'Models1') continue;
    for (const row of rows) {
      if (row.ModelId) row.ModelId = { __type: 'Pointer', className: 'Models1', objectId: models[row.ModelId] };
      if (row.Android) row.Android = { __type: 'File', name: files[row.Android].name };
      await api('POST', `/classes/${className}`, row);
    }
  }
}

(async () => {
  await ParseServer.startApp({
    appId,
    masterKey,
    clientKey: 'mydolphin-client-key',
    databaseURI: `postgres://parse:parse@127.0.0.1:5432/${database}`,
    filesAdapter: new FSFilesAdapter({ filesSubDirectory: database }),
    serverURL,
    publicServerURL: serverURL,
    mountPath: '/parse',
    port,
    masterKeyIps: ['127.0.0.1', '::1'],
  });
  if (process.env.PARSE_SEED) await seed();
  console.log(`parse-server ready on ${serverURL}`);
})().catch((error) => {
  console.error(error);
  process.exit(1);
});
