// Stand-in for the coding-agent CLIs (Claude Code, Copilot CLI, Codex, Junie), which no registry
// serves here and which would need a model service: it reads its prompt from its command line as
// the plugin builds it, looks at the .c4 files of docs/architecture in its working directory, and
// prints what such a CLI prints (stream-json events for claude, plain lines for the others), with
// PROGRESS lines. It changes no file. Usage: node agent.mjs claude|copilot|codex|junie ARGS...
import { readdirSync } from 'node:fs'
import { join, relative } from 'node:path'

const [cli, ...args] = process.argv.slice(2)
const after = flag => args[args.indexOf(flag) + 1]
const prompt = { claude: after('-p'), copilot: after('-p'), codex: args.at(-1), junie: after('--task') }[cli] ?? ''
const files = []
const walk = dir => {
  let entries = []
  try { entries = readdirSync(dir, { withFileTypes: true }) } catch { return }
  for (const e of entries) {
    if (e.isDirectory() && !e.name.startsWith('.') && e.name !== 'node_modules') walk(join(dir, e.name))
    else if (e.isFile() && e.name.endsWith('.c4') && dir.includes('docs/architecture')) files.push(relative(process.cwd(), join(dir, e.name)))
  }
}
walk(process.cwd())

const delay = ms => new Promise(r => setTimeout(r, ms))
const json = cli === 'claude' && args.includes('stream-json')
const say = text => console.log(json ? JSON.stringify({ type: 'assistant', message: { content: [{ type: 'text', text }] } }) : text)
const tool = (name, input) => console.log(json
  ? JSON.stringify({ type: 'assistant', message: { content: [{ type: 'tool_use', name, input }] } })
  : `● ${name} ${Object.values(input)[0]}`)

if (json) console.log(JSON.stringify({ type: 'system', subtype: 'init', cwd: process.cwd() }))
say('PROGRESS 5% Reading the task')
say(`Task: ${prompt.split('\n')[0]}`)
await delay(700)
for (const [i, f] of files.entries()) {
  tool('Read', { file_path: f })
  say(`PROGRESS ${Math.round(10 + 80 * (i + 1) / files.length)}% Read ${f}`)
  await delay(700)
}
say('PROGRESS 100% Done')
const summary = `Looked at ${files.length} diagram file(s): ${files.join(', ') || 'none'}. Nothing was changed.`
console.log(json ? JSON.stringify({ type: 'result', subtype: 'success', result: summary }) : summary)
